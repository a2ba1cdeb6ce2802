/*
 * Holds the nonce, address and expiry as plain strings, with data-class value equality.
 */
package io.lanvira.auth.siws

internal data class InternalSiwsMessage(
    val nonce: String,
    val address: String,
    val expiresAt: String,
)
