/*
 * Bundles a signed message and chain ID with optional wallet client and connector details.
 */
package io.lanvira.auth.siwe

import io.lanvira.wallet.WalletClientType

data class SiweLoginParams(
    val message: String,
    val signature: String,
    val chainId: String,
    val walletClientType: WalletClientType? = null,
    val connectorType: String? = null
)
