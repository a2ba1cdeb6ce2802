/*
 * Bundles a passkey registration response with a relying party string into one serializable
 * payload.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys use the snake_case names given, not the Kotlin property names.
 */
@Serializable
internal data class PasskeyRegisterRequest(
    @SerialName("authenticator_response")
    val authenticatorResponse: ApiPasskeyRegistrationResponse,
    @SerialName("relying_party")
    val relyingParty: String,
)
