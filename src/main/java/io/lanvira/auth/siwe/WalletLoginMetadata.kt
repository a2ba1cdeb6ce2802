/*
 * Holds optional wallet client and connector types; both default to null.
 */
package io.lanvira.auth.siwe

import io.lanvira.wallet.WalletClientType

data class WalletLoginMetadata(
    val walletClientType: WalletClientType? = null,
    val connectorType: String? = null
)
