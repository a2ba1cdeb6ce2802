package io.lanvira.auth

import io.lanvira.wallet.ChainType

/**
 * Represents various types of linked accounts that can be associated with a user.
 */
sealed interface LinkedAccount {
    /**
     * This linked account is a wallet provisioned by Lanvira.
     * @property id The ID of the embedded wallet linked account, if any.
     * @property address The embedded wallet address.
     * @property chainId The chain ID the wallet was deployed to.
     * @property recoveryMethod The method used to recover/manage access to the wallet.
     * @property hdWalletIndex The position of this wallet among the wallets imported or
     * created by a user.
     * @property imported Whether or not this wallet was imported.
     */
    sealed interface EmbeddedWalletAccount : LinkedAccount {
        /**
         * Every member here is abstract, so each implementation must supply all six values; there
         * are no defaults. Because the interface is sealed, a `when` over EmbeddedWalletAccount is
         * exhaustive with just the Ethereum and Solana data classes. Adding another implementation
         * makes every such `when` without an `else` branch fail to compile until it handles the
         * new case. The id is nullable in both implementations, so callers must handle an account
         * that has no ID.
         */
        val id: String?
        val address: String
        /**
         * The interface has no chain type field, unlike ExternalWalletAccount: the concrete
         * subtype alone says whether the wallet is on Ethereum or Solana. The chain ID is nullable
         * and may be absent.
         */
        val chainId: String?
        val recoveryMethod: String?
        val hdWalletIndex: Int
        /**
         * Both implementations are data classes, so hdWalletIndex and imported take part in equals
         * and hashCode along with every other field. Two accounts with the same address but a
         * different index or imported flag are therefore unequal. An Ethereum account and a Solana
         * account with identical field values are also never equal, because data class equality
         * first checks the concrete class.
         */
        val imported: Boolean
    }

    /**
     * This linked account is an embedded wallet on Ethereum.
     * @property id The ID of the embedded wallet linked account, if any.
     * @property address The embedded wallet address.
     * @property chainId The chain ID the wallet was deployed to.
     * @property recoveryMethod The method used to recover/manage access to the wallet.
     * @property hdWalletIndex The position of this wallet among the wallets imported or
     * created by a user.
     * @property imported Whether or not this wallet was imported.
     */
    data class EmbeddedEthereumWalletAccount(
        override val id: String?,
        override val address: String,
        override val chainId: String?,
        override val recoveryMethod: String?,
        override val hdWalletIndex: Int,
        override val imported: Boolean,
    ) : EmbeddedWalletAccount

    /**
     * This linked account is an embedded wallet on Solana.
     * @property id The ID of the embedded wallet linked account, if any.
     * @property address The embedded wallet address.
     * @property chainId The chain ID the wallet was deployed to.
     * @property recoveryMethod The method used to recover/manage access to the wallet.
     * @property hdWalletIndex The position of this wallet among the wallets imported or
     * created by a user.
     * @property imported Whether or not this wallet was imported.
     */
    data class EmbeddedSolanaWalletAccount(
        override val id: String?,
        override val address: String,
        override val chainId: String?,
        override val recoveryMethod: String?,
        override val hdWalletIndex: Int,
        override val imported: Boolean,
    ) : EmbeddedWalletAccount

    /**
     * This linked account is an external wallet.
     * @property address The external wallet address.
     * @property chainType The type of chain ecosystem.
     * @property chainId The chain ID the wallet was deployed to.
     * @property walletClientType The type of wallet client.
     * @property connectorType The type of wallet connector.
     * @property firstVerifiedAt Timestamp of when the linked account was first verified.
     * @property latestVerifiedAt Timestamp of when the linked account was most recently verified.
     */
    data class ExternalWalletAccount(
        val address: String,
        val chainType: ChainType,
        val chainId: String?,
        val walletClientType: String?,
        val connectorType: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : LinkedAccount

    /**
     * This linked account is a phone number.
     * @property phoneNumber The phone number.
     */
    data class PhoneAccount(val phoneNumber: String) : LinkedAccount

    /**
     * This linked account is an e-mail address.
     * @property emailAddress The e-mail address.
     */
    data class EmailAccount(val emailAddress: String) : LinkedAccount

    /**
     * This linked account is Google OAuth.
     * @property subject The subject of the linked Google account.
     * @property email The e-mail address.
     * @property name The name of the Google account.
     */
    data class GoogleOAuthAccount(
        val subject: String,
        val email: String,
        val name: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : LinkedAccount

    /**
     * This linked account is Twitter OAuth.
     * @property subject The user ID of the linked Twitter account.
     * @property username The username of the Twitter account.
     * @property name The name of the Twitter account.
     * @property email The email linked to the Twitter account.
     * @property profilePictureUrl The URL for the Twitter account's profile picture.
     */
    data class TwitterOAuthAccount(
        val subject: String,
        val username: String,
        val name: String?,
        val email: String?,
        val profilePictureUrl: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : LinkedAccount

    /**
     * This linked account is Discord OAuth.
     * @property subject The user ID of the linked Discord account.
     * @property username The username of the Discord account.
     * @property email The e-mail linked to the Discord account, if any.
     */
    data class DiscordOAuthAccount(
        val subject: String,
        val username: String,
        val email: String?,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : LinkedAccount

    /**
     * This linked account is a passkey.
     * @property credentialId The credential ID.
     * @property authenticatorName The name of the authenticator.
     * @property createdWithBrowser The browser used to create the passkey.
     * @property createdWithOs The OS used to create the passkey.
     * @property createdWithDevice The device used to create the passkey.
     * @property publicKey The public key for the passkey.
     * @property enrolledInMfa Whether or not the passkey was enrolled in MFA.
     * @property verifiedAt Timestamp of when the linked account was verified.
     * @property firstVerifiedAt Timestamp of when the linked account was first verified.
     * @property latestVerifiedAt Timestamp of when the linked account was most recently verified.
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
    ) : LinkedAccount

    /**
     * This linked account is a custom auth account.
     * @property customUserId The user ID of the custom auth account.
     * @property firstVerifiedAt Timestamp of when the linked account was first verified.
     * @property latestVerifiedAt Timestamp of when the linked account was most recently verified.
     */
    data class CustomAuth(
        val customUserId: String,
        val firstVerifiedAt: Int?,
        val latestVerifiedAt: Int?,
    ) : LinkedAccount
}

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
