/*
 * Converts the user carried in a session response into the internal user model, one linked account
 * and one MFA method at a time. The entry point runs each list through a per-type converter and
 * keeps only the non-null results. Wallet accounts split two ways: an embedded path, which needs
 * an HD wallet index and picks Solana or Ethereum from the chain type string, and an external
 * path, which normalizes the chain type. Both when expressions have no else branch, so a new
 * response subtype will not compile until it gets its own branch here.
 */
package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.InternalLinkedAccount
import io.lanvira.auth.internal.InternalMfaMethod
import io.lanvira.auth.internal.InternalLanviraUser
import io.lanvira.auth.session.LinkedAccountResponse
import io.lanvira.auth.session.MfaMethodResponse
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.wallet.ChainType

/**
 * Entries that map to null are dropped, so these lists can be shorter than the response's. This
 * covers unknown account types, Lanvira wallets without an HD wallet index, and unknown MFA methods.
 */
internal fun LanviraUserResponse.toInternalLanviraUser(): InternalLanviraUser =
    InternalLanviraUser(
        id = this.id,
        linkedAccounts = this.linkedAccounts.mapNotNull { it.toInternalLinkedAccount() },
        mfaMethods = this.mfaMethods.mapNotNull { it.toInternalMfaMethod() },
    )

/**
 * Returns null only for UnknownAccount and for a Lanvira wallet that the embedded conversion
 * rejects. Every other subtype is copied field for field, with no checks on the values.
 */
private fun LinkedAccountResponse.toInternalLinkedAccount(): InternalLinkedAccount? {
    return when (this) {
        is LinkedAccountResponse.CustomAuth -> {
            InternalLinkedAccount.CustomAuth(
                customUserId = this.customUserId,
                firstVerifiedAt = this.firstVerifiedAt,
                latestVerifiedAt = this.latestVerifiedAt,
            )
        }

        is LinkedAccountResponse.WalletAccount -> {
            // A Lanvira wallet never falls through to the external branch. If it cannot become an
            // embedded wallet, it is dropped.
            if (this.isLanviraWallet()) {
                this.toInternalEmbeddedWalletOrNull()
            } else {
                // Non-Lanvira wallets always produce an account here, whatever their chain type
                // string holds.
                toExternalWalletAccount(this)
            }
        }

        is LinkedAccountResponse.PhoneNumberAccount -> {
            InternalLinkedAccount.PhoneAccount(
                phoneNumber = this.phoneNumber,
            )
        }

        is LinkedAccountResponse.EmailAddressAccount -> {
            InternalLinkedAccount.EmailAccount(
                emailAddress = this.emailAddress,
            )
        }

        is LinkedAccountResponse.GoogleOAuthAccount -> {
            InternalLinkedAccount.GoogleOAuthAccount(
                subject = this.subject,
                email = this.email,
                name = this.name,
                firstVerifiedAt = this.firstVerifiedAt,
                latestVerifiedAt = this.latestVerifiedAt,
            )
        }

        is LinkedAccountResponse.TwitterOAuthAccount -> {
            InternalLinkedAccount.TwitterOAuthAccount(
                subject = this.subject,
                username = this.username,
                name = this.name,
                email = this.email,
                profilePictureUrl = this.profilePictureUrl,
                firstVerifiedAt = this.firstVerifiedAt,
                latestVerifiedAt = this.latestVerifiedAt,
            )
        }

        is LinkedAccountResponse.DiscordOAuthAccount -> {
            InternalLinkedAccount.DiscordOAuthAccount(
                subject = this.subject,
                username = this.username,
                email = this.email,
                firstVerifiedAt = this.firstVerifiedAt,
                latestVerifiedAt = this.latestVerifiedAt,
            )
        }

        is LinkedAccountResponse.PasskeyAccount -> {
            InternalLinkedAccount.PasskeyAccount(
                credentialId = this.credentialId,
                authenticatorName = this.authenticatorName,
                createdWithBrowser = this.createdWithBrowser,
                createdWithOs = this.createdWithOs,
                createdWithDevice = this.createdWithDevice,
                publicKey = this.publicKey,
                enrolledInMfa = this.enrolledInMfa,
                verifiedAt = this.verifiedAt,
                firstVerifiedAt = this.firstVerifiedAt,
                latestVerifiedAt = this.latestVerifiedAt,
            )
        }

        // Ignore LinkedAccount types that the client does not support.
        is LinkedAccountResponse.UnknownAccount -> {
            null
        }
    }
}

/**
 * Copies the wallet fields unchanged except chainType. That value goes through chainTypeConverter,
 * so the external account always gets a ChainType, even when the response string is null or not
 * recognized.
 */
private fun toExternalWalletAccount(walletAccount: LinkedAccountResponse.WalletAccount): InternalLinkedAccount.ExternalWalletAccount {
    return InternalLinkedAccount.ExternalWalletAccount(
        address = walletAccount.address,
        chainType = chainTypeConverter(walletAccount.chainType),
        chainId = walletAccount.chainId,
        walletClientType = walletAccount.walletClientType,
        connectorType = walletAccount.connectorType,
        firstVerifiedAt = walletAccount.firstVerifiedAt,
        latestVerifiedAt = walletAccount.latestVerifiedAt,
    )
}

private fun LinkedAccountResponse.WalletAccount.toInternalEmbeddedWalletOrNull(): InternalLinkedAccount.EmbeddedWalletAccount? {
    // A missing index ends the conversion at once with no default index. The caller then drops the
    // wallet.
    val hdWalletIndex = this.hdWalletIndex ?: return null
    // The match is exact. Only the lowercase string "solana" gives a Solana wallet, and any other
    // value, including null, gives an Ethereum one.
    return when (this.chainType) {
        "solana" -> {
            // The Solana variant takes no verification timestamps, unlike the Ethereum one. For
            // both variants, a missing imported flag counts as false.
            InternalLinkedAccount.EmbeddedSolanaWalletAccount(
                address = this.address,
                chainId = this.chainId,
                imported = this.imported ?: false,
                recoveryMethod = this.recoveryMethod,
                hdWalletIndex = hdWalletIndex,
                id = this.id,
            )
        }

        else -> {
            InternalLinkedAccount.EmbeddedEthereumWalletAccount(
                address = this.address,
                chainId = this.chainId,
                imported = this.imported ?: false,
                recoveryMethod = this.recoveryMethod,
                hdWalletIndex = hdWalletIndex,
                id = this.id,
                firstVerifiedAt = this.firstVerifiedAt,
                latestVerifiedAt = this.latestVerifiedAt,
            )
        }
    }
}

/**
 * The input is lowercased first, so "SOLANA" maps to Solana. A null value or any string other than
 * ethereum or solana falls back to Ethereum.
 */
private fun chainTypeConverter(chainType: String?): ChainType {
    return when (chainType?.lowercase()) {
        "ethereum" -> ChainType.Ethereum
        "solana" -> ChainType.Solana
        else -> ChainType.Ethereum
    }
}

/**
 * Each known method keeps only its verifiedAt. Only UnknownMfaMethod maps to null, which the
 * caller then drops.
 */
private fun MfaMethodResponse.toInternalMfaMethod(): InternalMfaMethod? {
    return when (this) {
        is MfaMethodResponse.Sms -> {
            InternalMfaMethod.Sms(
                verifiedAt = this.verifiedAt,
            )
        }

        is MfaMethodResponse.Totp -> {
            InternalMfaMethod.Totp(
                verifiedAt = this.verifiedAt,
            )
        }

        is MfaMethodResponse.Passkey -> {
            InternalMfaMethod.Passkey(
                verifiedAt = this.verifiedAt,
            )
        }

        // Ignore MFA method types that the client does not support.
        is MfaMethodResponse.UnknownMfaMethod -> {
            null
        }
    }
}
