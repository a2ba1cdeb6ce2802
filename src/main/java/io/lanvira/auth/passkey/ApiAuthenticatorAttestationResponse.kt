/*
 * Holds an authenticator attestation response for kotlinx.serialization JSON, mapping the
 * camelCase properties to snake_case keys.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if client_data_json or attestation_object is missing, while the other four keys
 * may be absent and then read as null.
 */
@Serializable
internal data class ApiAuthenticatorAttestationResponse(
    @SerialName("client_data_json")
    val clientDataJSON: String,
    @SerialName("attestation_object")
    val attestationObject: String,
    val transports: List<String>? = null,
    @SerialName("public_key_algorithm")
    val publicKeyAlgorithm: Int? = null,
    @SerialName("public_key")
    val publicKey: String? = null,
    @SerialName("authenticator_data")
    val authenticatorData: String? = null
)
