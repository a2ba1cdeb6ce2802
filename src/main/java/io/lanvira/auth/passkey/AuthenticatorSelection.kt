package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * Authenticator requirements for registration; each absent field leaves the choice to the platform.
 */
@Serializable
data class AuthenticatorSelection(
    val authenticatorAttachment: String? = null,
    val requireResidentKey: Boolean? = null,
    val residentKey: String? = null,
    val userVerification: String? = null,
)
