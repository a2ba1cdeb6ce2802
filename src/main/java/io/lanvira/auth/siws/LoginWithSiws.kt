package io.lanvira.auth.siws

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.siwe.WalletLoginMetadata

/**
 * Interface for Sign In With Solana (SIWS) authentication.
 */
interface LoginWithSiws {
    /**
     * Generate a SIWS message for the user to sign.
     *
     * @param params The parameters for generating the message
     * @return Result containing the message string to sign
     */
    suspend fun generateMessage(params: SiwsMessageParams): Result<String>

    /**
     * Log in with Solana wallet signature.
     *
     * @param message The SIWS message that was signed
     * @param signature The signature from the wallet
     * @param params The parameters used to generate the message
     * @param metadata Wallet metadata (optional)
     * @return Result containing the authenticated LanviraUser
     */
    suspend fun login(
        message: String,
        signature: String,
        params: SiwsMessageParams,
        metadata: WalletLoginMetadata? = null,
    ): Result<LanviraUser>

    /**
     * Link a Solana wallet to an existing account.
     *
     * @param message The SIWS message that was signed
     * @param signature The signature from the wallet
     * @param params The parameters used to generate the message
     * @param metadata Wallet metadata (optional)
     * @return Result containing the updated LanviraUser
     */
    suspend fun link(
        message: String,
        signature: String,
        params: SiwsMessageParams,
        metadata: WalletLoginMetadata? = null,
    ): Result<LanviraUser>

    /**
     * Unlink a Solana wallet from the current account.
     */
    suspend fun unlink(address: String): Result<LanviraUser>
}
