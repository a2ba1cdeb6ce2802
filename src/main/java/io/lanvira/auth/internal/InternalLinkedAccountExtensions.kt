/*
 * Converts an internal linked-account value into the matching public LinkedAccount type. A single
 * when dispatches on the runtime subtype and builds the public counterpart by passing each
 * property under the same name as a named argument. No value is transformed, defaulted or checked
 * on the way, so any field dropped here is simply absent from the public object. The function
 * keeps no state, so it can be called any number of times and in any order.
 */
package io.lanvira.auth.internal

import io.lanvira.auth.LinkedAccount

/**
 * The suppression is needed because the function has one branch per account subtype.
 */
@Suppress("CyclomaticComplexMethod")
internal fun InternalLinkedAccount.toLinkedAccount(): LinkedAccount {
    // Used as an expression with no else branch, so every InternalLinkedAccount subtype needs a
    // branch here or the build fails.
    return when (this) {
        is InternalLinkedAccount.CustomAuth -> {
            // The custom-auth branch keeps the caller-defined user id plus both verification
            // timestamps, with no address or email.
            LinkedAccount.CustomAuth(
                customUserId = customUserId,
                firstVerifiedAt = firstVerifiedAt,
                latestVerifiedAt = latestVerifiedAt
            )
        }

        is InternalLinkedAccount.EmbeddedEthereumWalletAccount -> {
            // Embedded wallets carry id, recovery method, HD wallet index and imported flag,
            // but no verification timestamps.
            LinkedAccount.EmbeddedEthereumWalletAccount(
                id = id,
                address = address,
                chainId = chainId,
                recoveryMethod = recoveryMethod,
                hdWalletIndex = hdWalletIndex,
                imported = imported
            )
        }

        is InternalLinkedAccount.EmbeddedSolanaWalletAccount -> {
            // This branch passes the same six arguments as the Ethereum branch and only the target
            // type differs, so a change to the embedded wallet fields needs the same edit in both.
            LinkedAccount.EmbeddedSolanaWalletAccount(
                id = id,
                address = address,
                chainId = chainId,
                recoveryMethod = recoveryMethod,
                hdWalletIndex = hdWalletIndex,
                imported = imported
            )
        }

        is InternalLinkedAccount.ExternalWalletAccount -> {
            // Unlike embedded wallets, external wallets forward chainType, walletClientType and
            // connectorType together with both timestamps, but no id, recovery method or wallet
            // index.
            LinkedAccount.ExternalWalletAccount(
                address = address,
                chainType = chainType,
                chainId = chainId,
                walletClientType = walletClientType,
                connectorType = connectorType,
                firstVerifiedAt = firstVerifiedAt,
                latestVerifiedAt = latestVerifiedAt
            )
        }

        is InternalLinkedAccount.PhoneAccount -> {
            // Phone and email accounts map only their single identifier field.
            LinkedAccount.PhoneAccount(phoneNumber = phoneNumber)
        }

        is InternalLinkedAccount.EmailAccount -> {
            // The email account's field is emailAddress, while the OAuth branches below use a
            // separate email property.
            LinkedAccount.EmailAccount(emailAddress = emailAddress)
        }

        is InternalLinkedAccount.GoogleOAuthAccount -> {
            // Google forwards subject, email and name, but no username or picture URL.
            LinkedAccount.GoogleOAuthAccount(
                subject = subject,
                email = email,
                name = name,
                firstVerifiedAt = firstVerifiedAt,
                latestVerifiedAt = latestVerifiedAt
            )
        }

        is InternalLinkedAccount.TwitterOAuthAccount -> {
            // Twitter is the only OAuth branch here that forwards profilePictureUrl, and it
            // carries both username and name.
            LinkedAccount.TwitterOAuthAccount(
                subject = subject,
                username = username,
                name = name,
                email = email,
                profilePictureUrl = profilePictureUrl,
                firstVerifiedAt = firstVerifiedAt,
                latestVerifiedAt = latestVerifiedAt
            )
        }

        is InternalLinkedAccount.DiscordOAuthAccount -> {
            // Discord forwards username but no name or picture. All three OAuth branches share
            // subject and both verification timestamps.
            LinkedAccount.DiscordOAuthAccount(
                subject = subject,
                username = username,
                email = email,
                firstVerifiedAt = firstVerifiedAt,
                latestVerifiedAt = latestVerifiedAt
            )
        }

        is InternalLinkedAccount.PasskeyAccount -> {
            // Passkeys pass verifiedAt in addition to firstVerifiedAt and latestVerifiedAt;
            // all three are forwarded unchanged.
            LinkedAccount.PasskeyAccount(
                credentialId = credentialId,
                authenticatorName = authenticatorName,
                createdWithBrowser = createdWithBrowser,
                createdWithOs = createdWithOs,
                createdWithDevice = createdWithDevice,
                publicKey = publicKey,
                enrolledInMfa = enrolledInMfa,
                verifiedAt = verifiedAt,
                firstVerifiedAt = firstVerifiedAt,
                latestVerifiedAt = latestVerifiedAt
            )
        }
    }
}
