package io.lanvira.auth.siwe

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response from initializing SIWE authentication.
 *
 * Contains a generated nonce, address and timestamp.
 */
@Serializable
internal data class GenerateSiweMessageResponse(
    val nonce: String,
    val address: String,
    @SerialName("expires_at") val expiresAt: String,
)

/**
 * Copies all three fields unchanged; expiresAt stays an unparsed string.
 */
internal fun GenerateSiweMessageResponse.toInternalSiweMessage(): InternalSiweMessage {
    return InternalSiweMessage(
        nonce = this.nonce,
        address = this.address,
        expiresAt = this.expiresAt,
    )
}
