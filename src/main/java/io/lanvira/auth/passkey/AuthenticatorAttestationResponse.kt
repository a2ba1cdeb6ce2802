package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * Credential creation response from the authenticator.
 *
 * Contains the `clientDataJSON` (containing the challenge and origin)
 * and `attestationObject` (containing the attestation signature and
 * the credential's public key).
 */
@Serializable
public data class AuthenticatorAttestationResponse(
    /** JSON data containing challenge and origin. */
    val clientDataJSON: String,
    /** Attestation object containing the public key and signature. */
    val attestationObject: String,
    /** Key transport hints (e.g. "usb", "nfc", "internal", "hybrid"). */
    val transports: List<String>? = null,
    /** COSE algorithm identifier (e.g. -7 for ES256, -257 for RS256). */
    val publicKeyAlgorithm: Int? = null,
    /** The credential's public key. */
    val publicKey: String? = null,
    /** Authenticator data. */
    val authenticatorData: String? = null,
)
