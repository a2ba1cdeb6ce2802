package io.lanvira.wallet.ethereum

import io.lanvira.wallet.EmbeddedWalletDetails
import me.tatarka.inject.annotations.Inject

internal interface EmbeddedEthereumWalletFactory {
    fun create(details: EmbeddedWalletDetails): EmbeddedEthereumWallet
}

/**
 * Wallets are rebuilt on every read of the user's wallets, so creating one only wraps [EmbeddedWalletDetails].
 */
@Inject
internal class RealEmbeddedEthereumWalletFactory : EmbeddedEthereumWalletFactory {
    override fun create(details: EmbeddedWalletDetails): EmbeddedEthereumWallet =
        RealEmbeddedEthereumWallet(details)
}

/**
 * Equal when the details are equal, so the same linked account gives equal wallets across reads.
 */
internal data class RealEmbeddedEthereumWallet(
    val details: EmbeddedWalletDetails,
) : EmbeddedEthereumWallet {
    override val address: String
        get() = details.address
}
