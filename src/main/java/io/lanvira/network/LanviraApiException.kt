package io.lanvira.network

/** A request the Lanvira API answered with an error status. */
class LanviraApiException(
    val statusCode: Int,
    val responseBody: LanviraHttpErrorResponse?,
    message: String,
    cause: Throwable?,
) : Exception(message, cause)
