package io.lanvira.wallet.solana

import io.lanvira.wallet.EmbeddedWallet

/**
 * An embedded wallet on Solana.
 */
interface EmbeddedSolanaWallet : EmbeddedWallet
