package io.lanvira.auth

/**
 * The primary wallet is the first Ethereum embedded account with HD index 0, or null if there is
 * none.
 */
fun List<LinkedAccount>.primaryEmbeddedEthereumWalletAccountOrNull(): LinkedAccount.EmbeddedEthereumWalletAccount? {
    return filterIsInstance<LinkedAccount.EmbeddedEthereumWalletAccount>()
        .firstOrNull { it.hdWalletIndex == 0 }
}

fun List<LinkedAccount>.primaryEmbeddedSolanaWalletAccountOrNull(): LinkedAccount.EmbeddedSolanaWalletAccount? {
    return filterIsInstance<LinkedAccount.EmbeddedSolanaWalletAccount>()
        .firstOrNull { it.hdWalletIndex == 0 }
}
