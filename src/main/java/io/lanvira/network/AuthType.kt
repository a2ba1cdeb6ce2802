package io.lanvira.network

/** How a request authenticates. */
internal sealed interface AuthType {
    /** No Authorization header is sent. */
    data object None : AuthType

    /** Sends `Authorization: Bearer <token>`. */
    data class Authorization(val token: String) : AuthType
}
