package io.lanvira.wallet.migration

/**
 * Outcome of [WalletMigration.migrateIfNeeded].
 */
internal sealed interface WalletMigrationResult {
    /**
     * No wallet needed migrating, so nothing was sent.
     */
    data object NotRequired : WalletMigrationResult

    /**
     * Every wallet that needed it was migrated.
     */
    data object Success : WalletMigrationResult

    /**
     * No wallet was migrated; [error] is why the first attempt failed.
     */
    data class Failure(val error: Throwable) : WalletMigrationResult

    /**
     * Some wallets were migrated and others were not; [error] is why the first failed one failed.
     */
    data class PartialFailure(val error: Throwable) : WalletMigrationResult
}
