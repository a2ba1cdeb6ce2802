package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Client response to a passkey authentication challenge
 *
 * Snake_case JSON keys map through SerialName; authenticatorAttachment alone has a default, so
 * only it may be absent when decoding, becoming null.
 */
@Serializable
internal data class ApiPasskeyAuthenticationResponse(
  /** Credential type */
  val type: String,
  /** Credential ID */
  val id: String,
  @SerialName("raw_id")
  /** Raw credential ID */
  val rawId: String,
  /** The assertion response containing the signed authentication data */
  val response: ApiAuthenticatorAssertionResponse,
  @SerialName("authenticator_attachment")
  /** Attachment modality of the authenticator */
  val authenticatorAttachment: String? = null,
  @SerialName("client_extension_results")
  /** Results from client extensions */
  val clientExtensionResults: ApiClientExtensionResults
)
