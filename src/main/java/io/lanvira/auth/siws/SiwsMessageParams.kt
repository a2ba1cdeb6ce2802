package io.lanvira.auth.siws

/**
 * Parameters for generating a SIWS message.
 *
 * @param appDomain The domain of the application
 * @param appUri The URI of the application
 * @param walletAddress The Solana wallet address
 */
data class SiwsMessageParams(
    val appDomain: String,
    val appUri: String,
    val walletAddress: String,
)
