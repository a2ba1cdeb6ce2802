/*
 * Decodes a serialized payload of nonce, address and expiry, reading expiry from the "expires_at"
 * key, then maps it into InternalSiwsMessage.
 */
package io.lanvira.auth.siws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class GenerateSiwsMessageResponse(
    val nonce: String,
    val address: String,
    @SerialName("expires_at") val expiresAt: String,
)

internal fun GenerateSiwsMessageResponse.toInternalSiwsMessage(): InternalSiwsMessage {
    /**
     * Copies all three strings unchanged, so the expiry is not parsed or checked here.
     */
    return InternalSiwsMessage(
        nonce = this.nonce,
        address = this.address,
        expiresAt = this.expiresAt,
    )
}
