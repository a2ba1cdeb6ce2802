/*
 * Holds a signed-in session and maps a user's embedded wallet accounts into public wallet details.
 * The list extensions pick wallets by type, and treat the one at hdWalletIndex 0 as primary. The
 * mapping functions copy the wallet's own fields, add a chain-type string, and attach entropy
 * details taken from a second wallet account. getLanviraStack decides TEE or OnDevice from the
 * recovery method and id.
 */
package io.lanvira.auth.internal

import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.LanviraStack

data class InternalAuthSession(
    val user: InternalLanviraUser,
    val accessToken: String,
    val refreshToken: String,
    val identityToken: String?,
    val loginMethod: LoginMethod,
)

/**
 * Ethereum takes precedence: a Solana wallet at index 0 is returned only when no Ethereum wallet
 * has index 0, and null results when neither type does.
 */
internal fun List<InternalLinkedAccount>.primaryWalletForEntropyInfo(): InternalLinkedAccount.EmbeddedWalletAccount? =
    primaryEthereumWalletAccountOrNull() ?: primarySolanaWalletAccountOrNull()

/**
 * firstOrNull keeps list order, so if two Ethereum entries both have index 0, the earlier one
 * wins.
 */
internal fun List<InternalLinkedAccount>.primaryEthereumWalletAccountOrNull(): InternalLinkedAccount.EmbeddedEthereumWalletAccount? =
    this.filterIsInstance<InternalLinkedAccount.EmbeddedEthereumWalletAccount>()
        .firstOrNull { it.hdWalletIndex == 0 }

internal fun List<InternalLinkedAccount>.primarySolanaWalletAccountOrNull(): InternalLinkedAccount.EmbeddedSolanaWalletAccount? =
    this.filterIsInstance<InternalLinkedAccount.EmbeddedSolanaWalletAccount>()
        .firstOrNull { it.hdWalletIndex == 0 }

internal fun List<InternalLinkedAccount>.embeddedEthereumWalletAccounts(): List<InternalLinkedAccount.EmbeddedEthereumWalletAccount> =
    this.filterIsInstance<InternalLinkedAccount.EmbeddedEthereumWalletAccount>()

internal fun List<InternalLinkedAccount>.embeddedSolanaWalletAccounts(): List<InternalLinkedAccount.EmbeddedSolanaWalletAccount> =
    this.filterIsInstance<InternalLinkedAccount.EmbeddedSolanaWalletAccount>()

/**
 * Entropy details come from entropyWallet, not from the receiver, so a wallet at index 3 can
 * report another account's address as its entropyId.
 */
internal fun InternalLinkedAccount.EmbeddedWalletAccount.toEmbeddedWalletDetails(entropyWallet: InternalLinkedAccount.EmbeddedWalletAccount): EmbeddedWalletDetails {
    return EmbeddedWalletDetails(
        id = this.id,
        address = this.address,
        chainId = this.chainId,
        recoveryMethod = this.recoveryMethod,
        hdWalletIndex = this.hdWalletIndex,
        chainType = this.getChainTypeString(),
        imported = this.imported,
        entropyDetails = entropyWallet.toEntropyWalletDetails(),
    )
}

internal fun InternalLinkedAccount.EmbeddedWalletAccount.toEntropyWalletDetails(): EmbeddedWalletDetails.EntropyWalletDetails {
    return EmbeddedWalletDetails.EntropyWalletDetails(
        address = this.address,
        entropyId = this.getEntropyId(),
        entropyIdVerifier = this.getEntropyIdVerifier(),
    )
}

internal fun InternalLinkedAccount.EmbeddedWalletAccount.getLanviraStack(): LanviraStack = when {
    // Both conditions must hold. A "lanvira-v2" wallet with a null id still maps to OnDevice.
    recoveryMethod == "lanvira-v2" && id != null -> LanviraStack.TEE
    else -> LanviraStack.OnDevice
}

/**
 * The entropy id is simply the entropy wallet's address.
 */
private fun InternalLinkedAccount.EmbeddedWalletAccount.getEntropyId(): String {
    return this.address
}

/**
 * The when has no else branch, so it compiles only while these two are the only subtypes; a new
 * subtype must be handled here and in getChainTypeString.
 */
private fun InternalLinkedAccount.EmbeddedWalletAccount.getEntropyIdVerifier(): String {
    return when (this) {
        is InternalLinkedAccount.EmbeddedEthereumWalletAccount -> "ethereum-address-verifier"
        is InternalLinkedAccount.EmbeddedSolanaWalletAccount -> "solana-address-verifier"
    }
}

private fun InternalLinkedAccount.EmbeddedWalletAccount.getChainTypeString(): String {
    return when (this) {
        is InternalLinkedAccount.EmbeddedEthereumWalletAccount -> "ethereum"
        is InternalLinkedAccount.EmbeddedSolanaWalletAccount -> "solana"
    }
}
