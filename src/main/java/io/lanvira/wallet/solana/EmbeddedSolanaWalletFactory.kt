package io.lanvira.wallet.solana

import io.lanvira.wallet.EmbeddedWalletDetails
import me.tatarka.inject.annotations.Inject

internal interface EmbeddedSolanaWalletFactory {
    fun create(details: EmbeddedWalletDetails): EmbeddedSolanaWallet
}

/**
 * Wallets are rebuilt on every read of the user's wallets, so creating one only wraps [EmbeddedWalletDetails].
 */
@Inject
internal class RealEmbeddedSolanaWalletFactory : EmbeddedSolanaWalletFactory {
    override fun create(details: EmbeddedWalletDetails): EmbeddedSolanaWallet =
        RealEmbeddedSolanaWallet(details)
}

/**
 * Equal when the details are equal, so the same linked account gives equal wallets across reads.
 */
internal data class RealEmbeddedSolanaWallet(
    val details: EmbeddedWalletDetails,
) : EmbeddedSolanaWallet {
    override val address: String
        get() = details.address
}
