package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * Authentication options for WebAuthn
 */
@Serializable
data class AuthenticationOptions(
    val challenge: String,
    val rpId: String,
    val timeout: Long? = 60000,
    val userVerification: String? = "preferred",
    val allowCredentials: List<CredentialDescriptor>? = null
)
