package io.lanvira.wallet

/**
 * The blockchain a wallet belongs to.
 */
enum class ChainType {
    Ethereum,
    Solana,
}
