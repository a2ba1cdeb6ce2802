package io.lanvira.wallet.migration

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

internal interface WalletMigration {
    /**
     * Moves the user's embedded wallets that are not yet on the lanvira-v2 recovery method onto
     * it.
     */
    suspend fun migrateIfNeeded(): WalletMigrationResult
}

/**
 * The auth manager runs this after every session update, and again after a migration through
 * refreshUser, so it must answer [WalletMigrationResult.NotRequired] once the server lists no
 * wallet to migrate.
 */
@Inject
internal class RealWalletMigration(
    private val ktorWrapper: KtorWrapper,
    private val lazyInternalAuthManager: Lazy<InternalAuthManager>,
) : WalletMigration {

    override suspend fun migrateIfNeeded(): WalletMigrationResult {
        val authManager = lazyInternalAuthManager.value
        // Without an authenticated session there is no user whose wallets could be migrated, so
        // it is NotRequired rather than a failure.
        val isAuthenticated = authManager.authenticatedOrDefault({ true }, { false })
        if (!isAuthenticated) return WalletMigrationResult.NotRequired

        // As in the other user calls, the server is contacted only when the token has expired;
        // right after a session update it is fresh, so the automatic run refreshes nothing.
        val accessToken = authManager.refreshSessionIfNeeded()
            .getOrElse { return WalletMigrationResult.Failure(it) }
            .accessToken

        val walletIds = migrationStatus(accessToken)
            .getOrElse { return WalletMigrationResult.Failure(it) }
        if (walletIds.isEmpty()) return WalletMigrationResult.NotRequired

        val errors = walletIds.mapNotNull { walletId -> migrate(walletId, accessToken).exceptionOrNull() }
        return when {
            errors.isEmpty() -> WalletMigrationResult.Success
            errors.size == walletIds.size -> WalletMigrationResult.Failure(errors.first())
            else -> WalletMigrationResult.PartialFailure(errors.first())
        }
    }

    private suspend fun migrationStatus(accessToken: String): Result<List<String>> {
        val result: ApiResult<WalletMigrationStatusResponse> = ktorWrapper.postResult(
            resource = WalletMigrationStatusResource,
            body = emptyMap<String, String>(),
            authType = AuthType.Authorization(accessToken),
        )
        return result.toResult().map { it.walletIds }
    }

    private suspend fun migrate(walletId: String, accessToken: String): Result<Unit> {
        val result: ApiResult<MigrateWalletResponse> = ktorWrapper.postResult(
            resource = MigrateWalletResource,
            body = mapOf("wallet_id" to walletId),
            authType = AuthType.Authorization(accessToken),
        )
        return result.toResult().map { }
    }
}
