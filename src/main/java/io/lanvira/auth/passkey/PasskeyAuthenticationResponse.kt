package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * The response from a passkey authentication (assertion) operation.
 *
 * Contains the WebAuthn assertion signed by the authenticator's private key.
 *
 * Example JSON structure:
 * ```json
 * {
 *   "type": "public-key",
 *   "id": "credential-id",
 *   "rawId": "raw-credential-id-base64",
 *   "response": { ... },
 *   "authenticatorAttachment": "platform",
 *   "clientExtensionResults": {}
 * }
 * ```
 */
@Serializable
data class PasskeyAuthenticationResponse(
    val type: String,
    val id: String,
    val rawId: String,
    val response: AuthenticatorAssertionResponse,
    val authenticatorAttachment: String? = null,
    val clientExtensionResults: Map<String, String> = emptyMap()
)
