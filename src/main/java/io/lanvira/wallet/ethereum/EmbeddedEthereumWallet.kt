package io.lanvira.wallet.ethereum

import io.lanvira.wallet.EmbeddedWallet

/**
 * An embedded wallet on Ethereum.
 */
interface EmbeddedEthereumWallet : EmbeddedWallet
