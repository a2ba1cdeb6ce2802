package io.lanvira.auth.siwe

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.network.toResult
import kotlinx.datetime.Clock
import me.tatarka.inject.annotations.Inject

/**
 * Implementation of SIWE authentication.
 */
@Inject
internal class RealLoginWithSiwe(
    private val authRepository: AuthRepository,
    private val internalAuthManager: InternalAuthManager
) : LoginWithSiwe {
    /**
     * This must stay a single line, because it is inserted into the message template before
     * trimIndent runs, and a multi-line value would break the indentation trimming.
     */
    private object Constants {
        val SIWE_MESSAGE_STATEMENT = """
            By signing, you are proving you own this wallet and logging in. This does not initiate a transaction or cost any fees.
        """.trimIndent()
    }

    /**
     * Generates a SIWE message for the given wallet address.
     *
     * @param params The SIWE message parameters containing the wallet address and chain ID
     * @return Result containing the formatted SIWE message string ready for wallet signing
     */
    override suspend fun generateMessage(
        params: SiweMessageParams
    ): Result<String> = authRepository.generateSiweMessage(params.walletAddress)
        .toResult()
        .fold(
            onSuccess = { response ->
                Result.success(createSiweMessage(params = params, response = response))
            },
            onFailure = { Result.failure(exception = it) }
        )

    /**
     * Completes SIWE authentication with the signed message.
     *
     * @param message The SIWE message that was signed by the user's wallet
     * @param signature The signature produced by signing the message with the wallet's private key
     * @param params The SIWE message parameters containing wallet address and chain ID
     * @param metadata Optional wallet metadata
     * @return Result containing authenticated user data on success, or error details on failure
     */
    override suspend fun login(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?
    ): Result<LanviraUser> {
        // Only chainId is taken from params here. The wallet address, domain and URI reach the
        // backend only inside the signed message.
        val siweParams = createSiweParams(
            message = message,
            signature = signature,
            params = params,
            metadata = metadata
        )
        // Login does not go through ensureAuthenticated, so it needs no existing session.
        return internalAuthManager.login(loginType = LoginType.Siwe(params = siweParams))
    }

    /**
     * Links a SIWE wallet to the currently authenticated user.
     *
     * @param message The SIWE message that was signed by the user's wallet
     * @param signature The signature produced by signing the message with the wallet's private key
     * @param params The SIWE message parameters containing wallet address and chain ID
     * @param metadata Optional wallet metadata
     * @return Result containing the updated user data with the linked wallet on success, or error
     *   details on failure
     */
    override suspend fun link(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?
    ): Result<LanviraUser> {
        // Linking only runs when ensureAuthenticated admits the call. The session is not passed
        // on; the block only gates linkAccount.
        return internalAuthManager.ensureAuthenticated { session ->
            val siweParams = createSiweParams(
                message = message,
                signature = signature,
                params = params,
                metadata = metadata
            )
            // This Result, or a failure from ensureAuthenticated, becomes the value of link.
            internalAuthManager.linkAccount(
                linkType = LinkType.Siwe(params = siweParams)
            )
        }
    }

    /**
     * Unlinks a SIWE wallet from the authenticated user's account.
     *
     * @param address The Ethereum address of the wallet to unlink
     * @return Result containing the updated user data after unlinking on success, or error details
     *   on failure
     */
    override suspend fun unlink(address: String): Result<LanviraUser> =
        internalAuthManager.ensureAuthenticated { session ->
            internalAuthManager.unlink(accountType = UnlinkAccountType.Siwe(address = address))
        }

    /**
     * @see generateMessage
     */
    override suspend fun generateSiweMessage(
        params: SiweMessageParams
    ): Result<String> = generateMessage(params = params)

    /**
     * @see login
     */
    override suspend fun loginWithSiwe(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?
    ): Result<LanviraUser> = login(
        message = message,
        signature = signature,
        params = params,
        metadata = metadata
    )

    /**
     * @see link
     */
    override suspend fun linkWithSiwe(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?
    ): Result<LanviraUser> = link(
        message = message,
        signature = signature,
        params = params,
        metadata = metadata
    )

    /**
     * @see unlink
     */
    override suspend fun unlinkWallet(
        address: String
    ): Result<LanviraUser> = unlink(address = address)

    // Private methods

    private fun createSiweMessage(params: SiweMessageParams, response: InternalSiweMessage): String {
        // Instant.toString gives an ISO-8601 UTC timestamp, which the "Issued At" field expects.
        // Each call stamps a new time, so the caller must sign and submit the exact string
        // returned, not rebuild it.
        val issuedAt: String = Clock.System.now().toString()
        // The signature covers this exact text, so line breaks, blank lines and field order must
        // not change. trimIndent removes the shared template indentation.
        return """
        ${params.appDomain} wants you to sign in with your Ethereum account:
        ${params.walletAddress}

        ${Constants.SIWE_MESSAGE_STATEMENT}

        URI: ${params.appUri}
        Version: 1
        Chain ID: ${params.chainId}
        Nonce: ${response.nonce}
        Issued At: $issuedAt
        Resources:
        - https://lanvira.io
        """.trimIndent()
    }

    /**
     * When metadata is null, walletClientType and connectorType are sent as null.
     */
    private fun createSiweParams(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?
    ) = SiweLoginParams(
        message = message,
        signature = signature,
        chainId = params.chainId,
        walletClientType = metadata?.walletClientType,
        connectorType = metadata?.connectorType
    )
}
