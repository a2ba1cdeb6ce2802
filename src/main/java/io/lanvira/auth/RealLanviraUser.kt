/*
 * Presents the current user as a live view: id, identity token, linked accounts and MFA methods
 * are read from InternalAuthManager on every access, with empty or null defaults when not
 * authenticated. Embedded wallet lists are rebuilt on each call from the linked accounts, each
 * paired with the primary wallet used for entropy info, and are empty when there is no primary.
 * Wallet creation goes through EmbeddedWalletManager, then refreshes the session and looks up the
 * new wallet by address in the rebuilt list before connecting it. toString, equals and hashCode
 * use the same live values, so their results change as the session changes.
 */
package io.lanvira.auth

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.internal.InternalLinkedAccount
import io.lanvira.auth.internal.InternalMfaMethod
import io.lanvira.auth.internal.embeddedEthereumWalletAccounts
import io.lanvira.auth.internal.embeddedSolanaWalletAccounts
import io.lanvira.auth.internal.primaryWalletForEntropyInfo
import io.lanvira.auth.internal.toEmbeddedWalletDetails
import io.lanvira.auth.internal.toLinkedAccount
import io.lanvira.auth.mfa.LanviraUserMfa
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWallet
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.EmbeddedWalletManager
import io.lanvira.wallet.ethereum.EmbeddedEthereumWallet
import io.lanvira.wallet.ethereum.EmbeddedEthereumWalletFactory
import io.lanvira.wallet.migration.WalletMigration
import io.lanvira.wallet.solana.EmbeddedSolanaWallet
import io.lanvira.wallet.solana.EmbeddedSolanaWalletFactory
import io.lanvira.wallet.walletApi.JsonCanonicalizer
import io.lanvira.wallet.walletApi.WalletApiPayload
import io.lanvira.wallet.webview.UserSigner
import kotlinx.serialization.KSerializer
import me.tatarka.inject.annotations.Assisted
import me.tatarka.inject.annotations.Inject

/**
 * LanviraUser view that holds no user data of its own. Every property reads the current session
 * through internalAuthManager on each access, so values can change after a refresh or logout.
 */
@Inject
internal class RealLanviraUser(
    @Assisted private val internalAuthManager: InternalAuthManager,
    private val embeddedEthereumWalletFactory: EmbeddedEthereumWalletFactory,
    private val embeddedSolanaWalletFactory: EmbeddedSolanaWalletFactory,
    private val embeddedWalletManager: EmbeddedWalletManager,
    private val walletMigration: WalletMigration,
    private val lanviraLogger: LanviraLogger,
    private val lazyMfa: Lazy<LanviraUserMfa>,
    private val lazyUserSigner: Lazy<UserSigner>,
    private val lazyJsonCanonicalizer: Lazy<JsonCanonicalizer>,
) : LanviraUser {

    /**
     * Delegating to the injected Lazy values means the signer and canonicalizer are resolved only
     * on first use, in generateAuthorizationSignature.
     */
    private val userSigner: UserSigner by lazyUserSigner
    private val jsonCanonicalizer: JsonCanonicalizer by lazyJsonCanonicalizer

    /**
     * Resolved on first access through the injected Lazy, like the signer.
     */
    override val mfa: LanviraUserMfa by lazyMfa

    /**
     * An unauthenticated session gives the empty string rather than null, so id is never null.
     */
    override val id: String
        get() = internalAuthManager.authenticatedOrDefault(
            onAuthenticated = { it.user.id },
            defaultValue = { "" },
        )

    /**
     * Each access maps the session's accounts again and returns a new list.
     */
    override val linkedAccounts: List<LinkedAccount>
        get() = internalLinkedAccounts.map { it.toLinkedAccount() }

    override val mfaMethods: List<MfaMethod>
        get() = internalMfaMethods.map { it.toMfaMethod() }

    /**
     * Null when there is no authenticated session.
     */
    override val identityToken: String?
        get() = internalAuthManager.authenticatedOrDefault(
            onAuthenticated = { it.identityToken },
            defaultValue = { null },
        )

    private val internalLinkedAccounts: List<InternalLinkedAccount>
        get() = internalAuthManager.authenticatedOrDefault(
            onAuthenticated = { it.user.linkedAccounts },
            defaultValue = { emptyList() },
        )

    private val internalMfaMethods: List<InternalMfaMethod>
        get() = internalAuthManager.authenticatedOrDefault(
            onAuthenticated = { it.user.mfaMethods },
            defaultValue = { emptyList() },
        )

    override val embeddedEthereumWallets: List<EmbeddedEthereumWallet>
        get() {
            // Without a primary wallet for entropy info, the let block is skipped and the result
            // is empty, even if Ethereum wallet accounts are linked.
            val primaryEmbeddedWalletAccount = internalLinkedAccounts.primaryWalletForEntropyInfo()
            val embeddedWallets = primaryEmbeddedWalletAccount?.let { primary ->
                internalLinkedAccounts.embeddedEthereumWalletAccounts().map { account ->
                    val walletDetails = account.toEmbeddedWalletDetails(entropyWallet = primary)
                    // A new wallet object is created on every access of this property; nothing is
                    // cached.
                    embeddedEthereumWalletFactory.create(walletDetails)
                }
            }
            return embeddedWallets ?: emptyList()
        }

    override val embeddedSolanaWallets: List<EmbeddedSolanaWallet>
        get() {
            val primaryEmbeddedWalletAccount = internalLinkedAccounts.primaryWalletForEntropyInfo()
            // Same rule as the Ethereum list: no primary entropy wallet means an empty list.
            val embeddedWallets = primaryEmbeddedWalletAccount?.let { primary ->
                internalLinkedAccounts.embeddedSolanaWalletAccounts().map { account ->
                    val walletDetails = account.toEmbeddedWalletDetails(entropyWallet = primary)
                    embeddedSolanaWalletFactory.create(walletDetails)
                }
            }
            return embeddedWallets ?: emptyList()
        }

    override suspend fun refresh(): Result<Unit> {
        // map { } discards the refreshed value and keeps only success or failure.
        return internalAuthManager.refreshUser().map { }
    }

    override suspend fun getAccessToken(): Result<String> {
        // The session may be refreshed before its access token is returned, and a refresh failure
        // is passed through unchanged.
        return internalAuthManager.refreshSessionIfNeeded().map { authSession ->
            authSession.accessToken
        }
    }

    override suspend fun <T> generateAuthorizationSignature(
        payload: WalletApiPayload<T>,
        serializer: KSerializer<WalletApiPayload<T>>,
    ): Result<String> {
        // Serialize and canonicalize the payload before signing it
        val canonicalizedBytes =
            jsonCanonicalizer.encode(serializer, payload).getOrElse { return Result.failure(it) }
        // Reached only if encoding succeeded; an encoding failure returns early and the signer is
        // never called.
        return userSigner.signature(canonicalizedBytes)
    }

    override suspend fun migrateWalletsIfNeeded(): Result<Unit> {
        return internalAuthManager.migrateWalletsIfNeeded()
    }

    override suspend fun createEthereumWallet(allowAdditional: Boolean): Result<EmbeddedEthereumWallet> {
        // allowAdditional goes straight to the manager; a creation failure returns before any
        // session refresh.
        val newWalletAddress =
            embeddedWalletManager.createEthereumWallet(allowAdditional).getOrElse { return Result.failure(it) }
        return onWalletCreated(newWalletAddress) { embeddedEthereumWallets }
    }

    override suspend fun createSolanaWallet(allowAdditional: Boolean): Result<EmbeddedSolanaWallet> {
        val newWalletAddress =
            embeddedWalletManager.createSolanaWallet(allowAdditional).getOrElse { return Result.failure(it) }
        return onWalletCreated(newWalletAddress) { embeddedSolanaWallets }
    }

    private suspend fun <T : EmbeddedWallet> onWalletCreated(
        newWalletAddress: String,
        getWallets: () -> List<T>
    ): Result<T> {
        // Logs the full address.
        lanviraLogger.info("New embedded wallet created. Wallet address: $newWalletAddress")

        // After we create the embedded wallet for the user, we must make sure their local state is updated with the
        // newly created embedded wallet
        internalAuthManager.refreshSession().getOrElse { return Result.failure(it) }

        // Matching uses exact string equality on the address; if the refreshed list lacks it, a
        // failure is returned and connectWalletIfNeeded is skipped.
        val newEmbeddedWallet = getWallets().firstOrNull { wallet -> wallet.address == newWalletAddress }
            ?: return Result.failure(EmbeddedWalletException("Failed to create embedded wallet."))

        // Runs only after the new wallet was found in the refreshed session.
        embeddedWalletManager.connectWalletIfNeeded()
        return Result.success(newEmbeddedWallet)
    }

    override fun toString(): String {
        // The default toString gives the instance's identity, which tells apart instances that
        // equals treats as equal.
        val defaultToString = super.toString()
        val linkedAccounts = linkedAccounts.map { it.prettyPrint() }
        val mfaMethods = mfaMethods.map { it.prettyPrint() }
        // Only the first 10 characters are kept, so a 40-character token prints as its first 10
        // characters followed by "..."; a null token prints "None".
        val identityTokenPrefix = identityToken?.take(10)?.plus("...") ?: "None"

        return """
    LanviraUser(
      ID: '$id',

      Linked Accounts:
      $linkedAccounts,

      MFA Methods:
      $mfaMethods,

      Instance: $defaultToString,

      Identity Token: $identityTokenPrefix
    )
    """.trimIndent()
    }

    /**
     * In each branch, nullable fields are shadowed by local vals that fall back to "N/A", so the
     * templates never print "null" for them.
     */
    private fun LinkedAccount.prettyPrint(): String = when (this) {
        is LinkedAccount.CustomAuth ->
            """
        
        CustomAuth(
          User id: $customUserId 
        )
         
      """.trimIndent()

        is LinkedAccount.GoogleOAuthAccount -> {
            // Only name is nullable here; email is printed as is.
            val name = name ?: "N/A"
            """
        
        GoogleOAuth(
          Subject: $subject
          Email: $email
          Name: $name
          First Verified At: $firstVerifiedAt
          Latest Verified At: $latestVerifiedAt
        )
         
      """.trimIndent()
        }

        is LinkedAccount.TwitterOAuthAccount -> {
            // Three nullable fields fall back to "N/A" before formatting.
            val name = name ?: "N/A"
            val email = email ?: "N/A"
            val profilePictureUrl = profilePictureUrl ?: "N/A"
            """
        
        TwitterOAuth(
          Subject: $subject
          Username: $username
          Name: $name
          Email: $email
          Profile Picture URL: $profilePictureUrl
          First Verified At: $firstVerifiedAt
          Latest Verified At: $latestVerifiedAt
        )
         
      """.trimIndent()
        }

        is LinkedAccount.DiscordOAuthAccount -> {
            // Only email falls back to "N/A"; username is printed as is.
            val email = email ?: "N/A"
            """
        
        DiscordOAuth(
          Subject: $subject
          Username: $username
          Email: $email
          First Verified At: $firstVerifiedAt
          Latest Verified At: $latestVerifiedAt
        )
         
      """.trimIndent()
        }

        is LinkedAccount.EmailAccount ->
            """
        
        Email(
          address: $emailAddress 
        )
         
      """.trimIndent()

        is LinkedAccount.EmbeddedEthereumWalletAccount ->
            """
        
        EthereumWallet(
          id=$id,
          address=$address,
          hdWalletIndex=$hdWalletIndex,
          chainId=$chainId,
          recoveryMethod=$recoveryMethod,
          imported=$imported
        )
        
      """.trimIndent()

        is LinkedAccount.EmbeddedSolanaWalletAccount ->
            """
        
        SolanaWallet(
          id=$id,
          address=$address,
          hdWalletIndex=$hdWalletIndex,
          chainId=$chainId,
          recoveryMethod=$recoveryMethod,
          imported=$imported
        )
        
      """.trimIndent()

        is LinkedAccount.ExternalWalletAccount ->
            """
        
        ExternalWallet(
          address=$address,
          chainId=$chainId,
          chainType=${chainType.name},
          recoveryMethod=$connectorType
        )
        
      """.trimIndent()

        is LinkedAccount.PhoneAccount ->
            """

        SMS(
          phoneNumber: $phoneNumber,
        )

      """.trimIndent()

        is LinkedAccount.PasskeyAccount -> {
            // Every nullable passkey field is shadowed with an "N/A" fallback, while credentialId,
            // enrolledInMfa and verifiedAt are printed directly.
            val authenticatorName = authenticatorName ?: "N/A"
            val createdWithBrowser = createdWithBrowser ?: "N/A"
            val createdWithOs = createdWithOs ?: "N/A"
            val createdWithDevice = createdWithDevice ?: "N/A"
            val publicKey = publicKey ?: "N/A"
            val firstVerifiedAt = firstVerifiedAt ?: "N/A"
            val latestVerifiedAt = latestVerifiedAt ?: "N/A"

            """

        Passkey(
          Credential ID: $credentialId
          Authenticator Name: $authenticatorName
          Created With Browser: $createdWithBrowser
          Created With OS: $createdWithOs
          Created With Device: $createdWithDevice
          Public Key: $publicKey
          Enrolled In MFA: $enrolledInMfa
          Verified At: $verifiedAt
          First Verified At: $firstVerifiedAt
          Latest Verified At: $latestVerifiedAt
        )

      """.trimIndent()
        }

    }

    /**
     * Every MFA kind prints only its verifiedAt value.
     */
    private fun MfaMethod.prettyPrint(): String = when (this) {
        is MfaMethod.Sms ->
            """

        SMS MFA(
          Verified At: $verifiedAt
        )

      """.trimIndent()

        is MfaMethod.Totp ->
            """

        TOTP MFA(
          Verified At: $verifiedAt
        )

      """.trimIndent()
        is MfaMethod.Passkey ->
            """

        Passkey MFA(
          Verified At: $verifiedAt
        )

      """.trimIndent()
    }

    override fun equals(other: Any?): Boolean {
        // A non-open class, so only another RealLanviraUser can be equal.
        if (other !is RealLanviraUser) return false

        // Compares live session values, so two instances that share no authenticated session are
        // equal: empty id and empty lists on both.
        return id == other.id && linkedAccounts == other.linkedAccounts && mfaMethods == other.mfaMethods
    }

    /**
     * Uses the same three values as equals, combined with a multiplier of 31; because they are
     * read live, the hash can change after a refresh or logout.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + linkedAccounts.hashCode()
        result = 31 * result + mfaMethods.hashCode()
        return result
    }
}

/**
 * Maps each internal MFA kind to the public kind of the same name, keeping verifiedAt.
 */
internal fun InternalMfaMethod.toMfaMethod(): MfaMethod = when (this) {
    is InternalMfaMethod.Passkey -> MfaMethod.Passkey(verifiedAt = verifiedAt)
    is InternalMfaMethod.Sms -> MfaMethod.Sms(verifiedAt = verifiedAt)
    is InternalMfaMethod.Totp -> MfaMethod.Totp(verifiedAt = verifiedAt)
}
