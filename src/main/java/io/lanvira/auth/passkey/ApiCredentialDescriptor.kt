package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing id or type fails decoding, while absent transports become null.
 */
@Serializable
data class ApiCredentialDescriptor(
    @SerialName("id") val id: String,
    @SerialName("type") val type: String,
    @SerialName("transports") val transports: List<String>? = null,
)

/** The native options use the same JSON for a credential descriptor. */
typealias CredentialDescriptor = ApiCredentialDescriptor
