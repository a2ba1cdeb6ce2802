/*
 * Request body carrying a passkey authentication response together with its challenge and relying
 * party.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON field names come from the SerialName values, not from the property names.
 */
@Serializable
internal data class PasskeyAuthenticateRequest(
    @SerialName("authenticator_response")
    val authenticatorResponse: ApiPasskeyAuthenticationResponse,
    @SerialName("challenge")
    val challenge: String,
    @SerialName("relying_party")
    val relyingParty: String,
)
