package io.lanvira.wallet

/**
 * What the SDK knows of one embedded wallet, read from the user's linked accounts.
 *
 * @property chainType "ethereum" or "solana".
 * @property entropyDetails The user's primary wallet, whose entropy every embedded wallet derives from.
 */
internal data class EmbeddedWalletDetails(
    val id: String?,
    val address: String,
    val chainId: String?,
    val recoveryMethod: String?,
    val hdWalletIndex: Int,
    val chainType: String,
    val imported: Boolean,
    val entropyDetails: EntropyWalletDetails,
) {
    /**
     * @property entropyId The primary wallet's address.
     * @property entropyIdVerifier How [entropyId] is verified, by the primary wallet's chain.
     */
    data class EntropyWalletDetails(
        val address: String,
        val entropyId: String,
        val entropyIdVerifier: String,
    )
}
