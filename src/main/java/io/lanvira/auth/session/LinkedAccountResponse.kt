/*
 * Describes the linked account entries that the API returns, decoded with kotlinx.serialization as
 * one polymorphic sealed type. Decoding reads the configured class discriminator and picks the
 * subclass whose @SerialName matches it. Each subclass maps snake_case JSON keys to Kotlin
 * properties. Non-null properties must decode to a value, while nullable ones may be null.
 */
package io.lanvira.auth.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Linked account entries as returned by the API, discriminated by their account type.
 */
@Serializable
internal sealed interface LinkedAccountResponse {

    /**
     * Chosen when the discriminator is "custom_auth"; only the custom user id must be non-null.
     */
    @Serializable
    @SerialName("custom_auth")
    data class CustomAuth(
        @SerialName("custom_user_id") val customUserId: String,
        @SerialName("first_verified_at") val firstVerifiedAt: Int?,
        @SerialName("latest_verified_at") val latestVerifiedAt: Int?,
    ) : LinkedAccountResponse

    /**
     * Only address and walletClientType are non-null; the JSON key "wallet_index" lands in
     * hdWalletIndex, so the Kotlin name differs from the wire name.
     */
    @Serializable
    @SerialName("wallet")
    data class WalletAccount(
        val id: String?,
        val address: String,
        @SerialName("chain_id") val chainId: String?,
        @SerialName("chain_type") val chainType: String?,
        @SerialName("wallet_client_type") val walletClientType: String,
        @SerialName("connector_type") val connectorType: String?,
        @SerialName("recovery_method") val recoveryMethod: String?,
        @SerialName("wallet_index") val hdWalletIndex: Int?,
        @SerialName("first_verified_at") val firstVerifiedAt: Int?,
        @SerialName("latest_verified_at") val latestVerifiedAt: Int?,
        val imported: Boolean?,
    ) : LinkedAccountResponse {

        /** Returns true if this is an embedded wallet provisioned through Lanvira */
        fun isLanviraWallet(): Boolean {
            // Both checks are exact, case-sensitive string matches. For example, client "lanvira"
            // with connector "injected" gives false, and a null connectorType also gives false.
            return walletClientType == "lanvira" && connectorType == "embedded"
        }
    }

    @Serializable
    @SerialName("phone")
    data class PhoneNumberAccount(
        val phoneNumber: String,
    ) : LinkedAccountResponse

    /**
     * The wire key "address" is renamed to emailAddress, distinct from the wallet's address field.
     */
    @Serializable
    @SerialName("email")
    data class EmailAddressAccount(
        @SerialName("address") val emailAddress: String,
    ) : LinkedAccountResponse

    /**
     * Here email is non-null, while the Twitter and Discord entries allow a null email.
     */
    @Serializable
    @SerialName("google_oauth")
    data class GoogleOAuthAccount(
        val subject: String,
        val email: String,
        val name: String?,
        @SerialName("first_verified_at") val firstVerifiedAt: Int?,
        @SerialName("latest_verified_at") val latestVerifiedAt: Int?,
    ) : LinkedAccountResponse

    /**
     * Only subject and username are non-null; the picture URL and email may be null.
     */
    @Serializable
    @SerialName("twitter_oauth")
    data class TwitterOAuthAccount(
        val subject: String,
        val username: String,
        val name: String?,
        val email: String?,
        @SerialName("profile_picture_url") val profilePictureUrl: String?,
        @SerialName("first_verified_at") val firstVerifiedAt: Int?,
        @SerialName("latest_verified_at") val latestVerifiedAt: Int?,
    ) : LinkedAccountResponse

    @Serializable
    @SerialName("discord_oauth")
    data class DiscordOAuthAccount(
        val subject: String,
        val username: String,
        val email: String?,
        @SerialName("first_verified_at") val firstVerifiedAt: Int?,
        @SerialName("latest_verified_at") val latestVerifiedAt: Int?,
    ) : LinkedAccountResponse

    /**
     * Timestamps here are Long, unlike the Int timestamps of the other entries; verifiedAt and
     * enrolledInMfa are non-null.
     */
    @Serializable
    @SerialName("passkey")
    data class PasskeyAccount(
        @SerialName("credential_id") val credentialId: String,
        @SerialName("authenticator_name") val authenticatorName: String?,
        @SerialName("created_with_browser") val createdWithBrowser: String?,
        @SerialName("created_with_os") val createdWithOs: String?,
        @SerialName("created_with_device") val createdWithDevice: String?,
        @SerialName("public_key") val publicKey: String?,
        @SerialName("enrolled_in_mfa") val enrolledInMfa: Boolean,
        @SerialName("verified_at") val verifiedAt: Long,
        @SerialName("first_verified_at") val firstVerifiedAt: Long?,
        @SerialName("latest_verified_at") val latestVerifiedAt: Long?,
    ) : LinkedAccountResponse

    /**
     * Matches the discriminator "unknown" and keeps only the type string.
     */
    @Serializable
    @SerialName("unknown")
    data class UnknownAccount(
        val type: String,
    ) : LinkedAccountResponse
}
