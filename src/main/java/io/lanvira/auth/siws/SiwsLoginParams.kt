package io.lanvira.auth.siws

import io.lanvira.wallet.WalletClientType

/**
 * Parameters for Solana SIWS login.
 *
 * @param message The SIWS message that was signed
 * @param signature The signature from the wallet
 * @param walletClientType The type of wallet client
 * @param connectorType The connector type
 */
data class SiwsLoginParams(
    val message: String,
    val signature: String,
    val walletClientType: WalletClientType? = null,
    val connectorType: String? = null,
)
