package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * WebAuthn options for registering a new passkey credential.
 */
@Serializable
data class RegistrationOptions(
    val challenge: String,
    val rp: RelyingPartyInfo,
    val user: UserInfo,
    val pubKeyCredParams: List<PubKeyCredParam>,
    val timeout: Long? = 60_000L,
    val authenticatorSelection: AuthenticatorSelection? = null,
    val excludeCredentials: List<CredentialDescriptor>? = null,
    val attestation: String? = null
)
