@file:JvmName("GenerateSiweMessageResponseKt")

package io.lanvira.auth.siwe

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
