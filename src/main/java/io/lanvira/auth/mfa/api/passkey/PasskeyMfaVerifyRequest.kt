package io.lanvira.auth.mfa.api.passkey

import io.lanvira.auth.passkey.ApiPasskeyAuthenticationResponse
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request payload for verifying a passkey assertion as an MFA step.
 */
@Serializable
internal data class PasskeyMfaVerifyRequest(
    /** The passkey assertion returned by the authenticator. */
    @SerialName("authenticator_response")
    val authenticatorResponse: ApiPasskeyAuthenticationResponse,

    /** The relying party identifier. */
    @SerialName("relying_party")
    val relyingParty: String?,
)
