package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * Authenticator assertion response structure
 */
@Serializable
data class AuthenticatorAssertionResponse(
    val clientDataJSON: String,
    val authenticatorData: String,
    val signature: String,
    val userHandle: String? = null
)
