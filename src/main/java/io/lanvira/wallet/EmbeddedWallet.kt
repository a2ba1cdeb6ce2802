package io.lanvira.wallet

/**
 * A wallet the Lanvira API created and holds for the user.
 */
interface EmbeddedWallet {
    /**
     * The wallet's public address on its chain.
     */
    val address: String
}
