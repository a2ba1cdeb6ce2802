/*
 * Models the kinds of account that can be linked to one user as a sealed hierarchy, so a when over
 * InternalLinkedAccount can cover every variant without an else branch. Each variant is an
 * immutable data class with value equality. Ethereum and Solana embedded wallets share
 * EmbeddedWalletAccount, so callers can read id, address and wallet index without knowing the
 * chain.
 */
package io.lanvira.auth.internal

import io.lanvira.wallet.ChainType

sealed interface InternalLinkedAccount {

    /**
     * Type check against the shared interface, so it is true for both embedded Ethereum and Solana
     * wallets; ExternalWalletAccount gives false.
     */
    val isEmbeddedWallet: Boolean get() = this is EmbeddedWalletAccount
    /**
     * Matches only EmailAccount; Google or Discord accounts that carry an email still give false.
     */
    val isEmailAccount: Boolean get() = this is EmailAccount

    data class EmailAccount(
        val emailAddress: String,
    ) : InternalLinkedAccount

    /**
     * verifiedAt is a non-null Long, and the first and latest times are nullable Longs, unlike the
     * Int timestamps of the other variants.
     */
    data class PasskeyAccount(
        val credentialId: String,
        val authenticatorName: String?,
        val createdWithBrowser: String?,
        val createdWithOs: String?,
        val createdWithDevice: String?,
        val publicKey: String?,
        val enrolledInMfa: Boolean,
        val verifiedAt: Long,
        val firstVerifiedAt: Long?,
        val latestVerifiedAt: Long?,
    ) : InternalLinkedAccount

    /**
     * A when on this nested sealed interface needs only the two wallet classes below.
     */
    sealed interface EmbeddedWalletAccount : InternalLinkedAccount {
        val id: String?
        val address: String
        val chainId: String?
        val recoveryMethod: String?
        val hdWalletIndex: Int
        val imported: Boolean
    }

    data class EmbeddedEthereumWalletAccount(
        override val id: String?,
        override val address: String,
        override val chainId: String?,
        override val recoveryMethod: String?,
        override val hdWalletIndex: Int,
        override val imported: Boolean,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : EmbeddedWalletAccount

    data class EmbeddedSolanaWalletAccount(
        override val id: String?,
        override val address: String,
        override val chainId: String?,
        override val recoveryMethod: String?,
        override val hdWalletIndex: Int,
        override val imported: Boolean,
    ) : EmbeddedWalletAccount

    /**
     * Keeps its chain as a ChainType field instead of having one class per chain.
     */
    data class ExternalWalletAccount(
        val address: String,
        val chainType: ChainType,
        val chainId: String?,
        val walletClientType: String?,
        val connectorType: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : InternalLinkedAccount

    data class PhoneAccount(
        val phoneNumber: String,
    ) : InternalLinkedAccount

    data class DiscordOAuthAccount(
        val subject: String,
        val username: String,
        val email: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : InternalLinkedAccount

    data class TwitterOAuthAccount(
        val subject: String,
        val username: String,
        val name: String?,
        val email: String?,
        val profilePictureUrl: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : InternalLinkedAccount

    data class GoogleOAuthAccount(
        val subject: String,
        val email: String,
        val name: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : InternalLinkedAccount

    data class CustomAuth(
        val customUserId: String,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : InternalLinkedAccount
}
