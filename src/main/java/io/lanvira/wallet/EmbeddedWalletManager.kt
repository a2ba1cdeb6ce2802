package io.lanvira.wallet

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.internal.InternalLinkedAccount
import io.lanvira.di.KmpAppScope
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import io.lanvira.network.toResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.tatarka.inject.annotations.Inject

internal interface EmbeddedWalletManager {
    /**
     * Creates an Ethereum embedded wallet for the authenticated user and returns its address.
     * With [allowAdditional] false the call fails when the user already has one.
     */
    suspend fun createEthereumWallet(allowAdditional: Boolean): Result<String>

    /**
     * Creates a Solana embedded wallet for the authenticated user and returns its address.
     * With [allowAdditional] false the call fails when the user already has one.
     */
    suspend fun createSolanaWallet(allowAdditional: Boolean): Result<String>

    /**
     * Connects the user's embedded wallets unless all of them were connected already in this
     * process.
     */
    suspend fun connectWalletIfNeeded(): Result<Unit>
}

/**
 * Scoped so that the set of connected wallets lives as long as the app process.
 */
@Inject
@KmpAppScope
internal class RealEmbeddedWalletManager(
    private val ktorWrapper: KtorWrapper,
    private val lazyInternalAuthManager: Lazy<InternalAuthManager>,
) : EmbeddedWalletManager {
    private val connectMutex = Mutex()

    /**
     * The user whose wallets [connectedAddresses] holds; another user starts from an empty set.
     */
    private var connectedUserId: String? = null
    private var connectedAddresses: Set<String> = emptySet()

    override suspend fun createEthereumWallet(allowAdditional: Boolean): Result<String> =
        createWallet(chainType = "ethereum", allowAdditional = allowAdditional)

    override suspend fun createSolanaWallet(allowAdditional: Boolean): Result<String> =
        createWallet(chainType = "solana", allowAdditional = allowAdditional)

    private suspend fun createWallet(chainType: String, allowAdditional: Boolean): Result<String> =
        lazyInternalAuthManager.value.ensureAuthenticated { session ->
            val result: ApiResult<CreateEmbeddedWalletResponse> = ktorWrapper.postResult(
                resource = CreateEmbeddedWalletResource,
                body = mapOf(
                    "chain_type" to chainType,
                    "allow_additional" to allowAdditional.toString(),
                ),
                authType = AuthType.Authorization(session.accessToken),
            )
            result.toResult().map { it.address }
        }

    override suspend fun connectWalletIfNeeded(): Result<Unit> =
        lazyInternalAuthManager.value.ensureAuthenticated { session ->
            connectMutex.withLock {
                if (connectedUserId != session.user.id) {
                    connectedUserId = session.user.id
                    connectedAddresses = emptySet()
                }
                val walletAddresses = session.user.linkedAccounts
                    .filterIsInstance<InternalLinkedAccount.EmbeddedWalletAccount>()
                    .map { it.address }
                if (connectedAddresses.containsAll(walletAddresses)) {
                    return@withLock Result.success(Unit)
                }
                val result: ApiResult<ConnectEmbeddedWalletsResponse> = ktorWrapper.postResult(
                    resource = ConnectEmbeddedWalletsResource,
                    body = emptyMap<String, String>(),
                    authType = AuthType.Authorization(session.accessToken),
                )
                result.toResult().map { response ->
                    connectedAddresses = connectedAddresses + response.addresses
                }
            }
        }
}
