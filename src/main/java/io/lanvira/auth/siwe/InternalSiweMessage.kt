package io.lanvira.auth.siwe

/**
 * Internal class for representing a SIWE message & its params
 */
internal data class InternalSiweMessage(
    val nonce: String,
    val address: String,
    val expiresAt: String,
)
