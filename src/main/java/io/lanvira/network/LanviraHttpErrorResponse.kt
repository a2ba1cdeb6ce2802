package io.lanvira.network

import kotlinx.serialization.Serializable

/** Error body the Lanvira API sends with a failed request. */
@Serializable
data class LanviraHttpErrorResponse(
    val error: String? = null,
    val code: String? = null,
)
