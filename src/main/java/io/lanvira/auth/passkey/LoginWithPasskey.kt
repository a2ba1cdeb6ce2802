package io.lanvira.auth.passkey

import io.lanvira.auth.LanviraUser

/**
 * Interface for handling passkey-based authentication operations.
 * All methods are suspend functions that return Result<LanviraUser> for clear success/failure handling.
 *
 */
interface LoginWithPasskey {
    /**
     * Creates a new account using a passkey credential.
     *
     * @param relyingParty The domain of the relying party (e.g., "example.com")
     * @param displayName Optional display name for the credential
     * @return Result containing the created LanviraUser or an error
     */
    suspend fun signup(relyingParty: String, displayName: String? = null): Result<LanviraUser>

    /**
     * Logs in a user with an existing passkey credential.
     *
     * @param relyingParty The domain of the relying party (e.g., "example.com")
     * @return Result containing the LanviraUser or an error
     */
    suspend fun login(relyingParty: String): Result<LanviraUser>

    /**
     * Links a passkey to an existing user account.
     *
     * @param relyingParty The domain of the relying party (e.g., "example.com")
     * @param displayName Optional display name for the credential
     * @return Result containing the updated LanviraUser or an error
     */
    suspend fun link(relyingParty: String, displayName: String? = null): Result<LanviraUser>

    /**
     * Unlinks a passkey from a user account.
     *
     * @param credentialId The passkey ID to unlink
     * @param removeAsMfa Whether to remove MFA requirements for this passkey (default: true)
     * @return Result containing the updated LanviraUser or an error
     */
    suspend fun unlink(credentialId: String, removeAsMfa: Boolean = true): Result<LanviraUser>
}
