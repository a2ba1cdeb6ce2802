@file:JvmName("GenerateSiwsMessageResponseKt")

package io.lanvira.auth.siws

/**
 * Copies fields one-to-one; expiresAt stays an unparsed string.
 */
internal fun GenerateSiwsMessageResponse.toInternalSiwsMessage(): InternalSiwsMessage {
    return InternalSiwsMessage(
        nonce = this.nonce,
        address = this.address,
        expiresAt = this.expiresAt,
    )
}
