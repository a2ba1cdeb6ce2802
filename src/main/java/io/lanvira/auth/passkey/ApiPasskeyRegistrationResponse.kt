package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Complete passkey registration response.
 *
 * @property type Credential type
 * @property id Credential ID
 * @property rawId Raw credential ID
 * @property response Attestation response
 * @property authenticatorAttachment Authenticator attachment modality
 * @property clientExtensionResults Extension results from registration
 */
@Serializable
internal data class ApiPasskeyRegistrationResponse(
    val type: String,
    val id: String,
    @SerialName("raw_id") val rawId: String,
    val response: ApiAuthenticatorAttestationResponse,
    @SerialName("authenticator_attachment") val authenticatorAttachment: String? = null,
    @SerialName("client_extension_results") val clientExtensionResults: ApiClientExtensionResults,
)
