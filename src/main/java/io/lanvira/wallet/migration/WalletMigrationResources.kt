package io.lanvira.wallet.migration

import io.ktor.resources.Resource
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Empty body; answers the ids of the user's embedded wallets that still need migrating.
 */
@Serializable
@Resource("embedded_wallets/migration/status")
internal data object WalletMigrationStatusResource

@Serializable
internal data class WalletMigrationStatusResponse(
    @SerialName("wallet_ids") val walletIds: List<String>,
)

/**
 * Body: wallet_id of the wallet to migrate.
 */
@Serializable
@Resource("embedded_wallets/migrate")
internal data object MigrateWalletResource

@Serializable
internal data class MigrateWalletResponse(
    @SerialName("wallet_id") val walletId: String,
    @SerialName("recovery_method") val recoveryMethod: String,
)
