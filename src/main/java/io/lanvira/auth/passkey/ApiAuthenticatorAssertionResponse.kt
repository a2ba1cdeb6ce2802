package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire form of the authenticator's assertion; keys are snake_case like the attestation response.
 */
@Serializable
internal data class ApiAuthenticatorAssertionResponse(
    @SerialName("client_data_json")
    val clientDataJSON: String,
    @SerialName("authenticator_data")
    val authenticatorData: String,
    val signature: String,
    @SerialName("user_handle")
    val userHandle: String? = null,
)
