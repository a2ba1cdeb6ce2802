/*
 * Carries app domain, URI, chain ID and wallet address into message generation and login.
 */
package io.lanvira.auth.siwe

data class SiweMessageParams(
    val appDomain: String,
    val appUri: String,
    val chainId: String,
    val walletAddress: String
)
