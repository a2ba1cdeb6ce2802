/*
 * Builds and submits Sign-In With Solana messages. generateMessage fetches a nonce for the wallet
 * address from AuthRepository and formats it, with the current time, into the text the wallet must
 * sign. The caller then passes that exact text and its signature to login or link. Both wrap the
 * text and signature in SiwsLoginParams and delegate to InternalAuthManager. link and unlink run
 * inside ensureAuthenticated, while login does not.
 */
package io.lanvira.auth.siws

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.siwe.WalletLoginMetadata
import io.lanvira.network.toResult
import kotlinx.datetime.Clock
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealLoginWithSiws(
    private val authRepository: AuthRepository,
    private val internalAuthManager: InternalAuthManager
) : LoginWithSiws {

    /**
     * The nonce comes from the repository, but the timestamp is added locally, so two calls never
     * return identical text.
     */
    override suspend fun generateMessage(params: SiwsMessageParams): Result<String> {
        val response = authRepository.generateSiwsMessage(params.walletAddress).toResult()
        return if (response.isSuccess) {
            Result.success(createSiwsMessage(params, response.getOrThrow()))
        } else {
            // A failed Result always carries an exception, so the failure is passed on unchanged.
            Result.failure(response.exceptionOrNull()!!)
        }
    }

    override suspend fun login(
        message: String,
        signature: String,
        params: SiwsMessageParams,
        metadata: WalletLoginMetadata?
    ): Result<LanviraUser> {
        val siwsParams = createSiwsLoginParams(message, signature, metadata)
        return internalAuthManager.login(LoginType.Siws(siwsParams))
    }

    override suspend fun link(
        message: String,
        signature: String,
        params: SiwsMessageParams,
        metadata: WalletLoginMetadata?
    ): Result<LanviraUser> {
        // Linking goes through ensureAuthenticated rather than a plain login call.
        return internalAuthManager.ensureAuthenticated { session ->
            val siwsParams = createSiwsLoginParams(message, signature, metadata)
            internalAuthManager.linkAccount(LinkType.Siws(siwsParams))
        }
    }

    override suspend fun unlink(address: String): Result<LanviraUser> {
        return internalAuthManager.ensureAuthenticated { session ->
            internalAuthManager.unlink(UnlinkAccountType.Siws(address))
        }
    }

    private fun createSiwsMessage(
        params: SiwsMessageParams,
        response: InternalSiwsMessage
    ): String {
        // Produces an ISO-8601 UTC instant, so the message records when it was built.
        val issuedAt = Clock.System.now().toString()

        // trimIndent strips the shared leading indentation, so the signed text starts each line at
        // column zero.
        return """
        ${params.appDomain} wants you to sign in with your Solana account:
        ${params.walletAddress}

        You are proving you own ${params.walletAddress}.

        URI: ${params.appUri}
        Version: 1
        Chain ID: mainnet
        Nonce: ${response.nonce}
        Issued At: $issuedAt
        Resources:
        - https://lanvira.io
        """.trimIndent()
    }

    private fun createSiwsLoginParams(
        message: String,
        signature: String,
        metadata: WalletLoginMetadata?
    ): SiwsLoginParams {
        // If metadata is null, walletClientType and connectorType are both null.
        return SiwsLoginParams(
            message = message,
            signature = signature,
            walletClientType = metadata?.walletClientType,
            connectorType = metadata?.connectorType,
        )
    }
}
