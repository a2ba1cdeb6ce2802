package io.lanvira.auth.internal

import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.UnlinkAccountType

/**
 * Most operations return Result, so callers handle failure as a value. logout,
 * restorePriorSessionIfNeeded and awaitInitializationComplete return nothing to check, and
 * lanviraUser is non-null, so it has a value even before login completes.
 */
internal interface InternalAuthManager {

    /**
     * Returns the currently authenticated Lanvira User.
     */
    val lanviraUser: LanviraUser

    /**
     * A suspending function that asynchronously retrieves an access token.
     * This can be used to inject a custom access token retrieval handler.
     * @param tokenProvider An async method for getting an access token.
     */
    fun setTokenProvider(tokenProvider: suspend () -> String)

    /**
     * Restores any prior session if one is saved on-device.
     */
    suspend fun restorePriorSessionIfNeeded()

    /**
     * Logs the user in using the specified [loginType] and scheme.
     * @param loginType The login configuration object used to login the user.
     * @return A [Result] containing the logged-in [LanviraUser], or [Result.failure] if the login operation failed.
     */
    suspend fun login(loginType: LoginType): Result<LanviraUser>

    /**
     * Executes the provided [onAuthenticated] if the user's logged-in state is authenticated; otherwise,
     * executes the [defaultValue].
     *
     * @param onAuthenticated A function to execute if the user's logged-in state is authenticated.
     * @param defaultValue A default function to produce a value if the user's logged-in state is not authenticated.
     * @return The result of executing [onAuthenticated] if the user's logged-in state is authenticated;
     * otherwise, [defaultValue]. The type [T] is inferred from the respective lambdas.
     */
    fun <T> authenticatedOrDefault(
        onAuthenticated: (InternalAuthSession) -> T,
        defaultValue: () -> T
    ): T

    /**
     * Executes the provided async lambda if the user's logged-in state is authenticated; otherwise,
     * returns a [Result.failure].
     *
     * @param onAuthenticated A coroutine function to execute if the session is authenticated.
     * @return The result of executing [onAuthenticated] if the session is authenticated; otherwise, a [Result.failure].
     */
    suspend fun <T> ensureAuthenticated(
        onAuthenticated: suspend (InternalAuthSession) -> Result<T>
    ): Result<T>

    /**
     * Explicit refresh of session token.
     *
     * If the whole operation is successful, it returns the latest InternalAuthSession, otherwise it returns an error.
     * @return A [Result] containing InternalAuthSession, or [Result.failure] if the refresh operation failed.
     */
    suspend fun refreshSession(): Result<InternalAuthSession>

    /**
     * Links a new account using the specified [linkType].
     * If successful, the [lanviraUser].linkedAccounts will be updated to include the new account.
     * @param linkType The link configuration object defining the account to link.
     * @return A [Result] containing the updated [LanviraUser], or [Result.failure] if the operation failed.
     */
    suspend fun linkAccount(linkType: LinkType): Result<LanviraUser>

    /**
     * Updates linked account's information.
     *
     * If the update request is successful, it will update the [LanviraUser] accordingly.
     * @param loginType The login configuration object used to authenticate the user.
     * @return A [Result] containing Unit, or [Result.failure] if the update load operation failed.
     */
    suspend fun updateAccount(loginType: LoginType): Result<Unit>

    /**
     * Unlinks a specific method.
     * If successful, the [lanviraUser] is also updated accordingly.
     *
     * @param accountType The unlink configuration object defining the account to unlink.
     * @return A [Result] containing the updated [LanviraUser], or [Result.failure] if the operation failed.
     */
    suspend fun unlink(accountType: UnlinkAccountType): Result<LanviraUser>

    /**
     * Refreshes the user session if it needs to be refreshed.
     *
     * If the whole operation is successful, it returns the latest InternalAuthSession, otherwise it returns an error.
     *
     * @return A [Result] containing the refreshed InternalAuthSession, or [Result.failure] if the operation failed.
     */
    suspend fun refreshSessionIfNeeded(): Result<InternalAuthSession>

    /**
     * Refreshes the user and updates the internal [LanviraUser].
     *
     * If the update request is successful, it will update the [LanviraUser], otherwise it returns an error.
     * @return A [Result] containing InternalAuthSession, or [Result.failure] if the update operation failed.
     */
    suspend fun refreshUser(): Result<InternalAuthSession>

    /**
     * Logs the user out.
     */
    suspend fun logout()

    /**
     * Suspends until initialization finishes. It returns Unit, so a caller cannot learn here
     * whether restoring a prior session succeeded; that must be read afterwards, for example from
     * lanviraUser or from the Result of a later call such as refreshSessionIfNeeded.
     */
    suspend fun awaitInitializationComplete()

    /**
     * Answers with a Boolean whether credentials are stored, whereas restorePriorSessionIfNeeded
     * acts on the saved session and returns nothing. It suspends, so callers must already be
     * inside a coroutine.
     */
    suspend fun hasPersistedAuthCredentials(): Boolean

    /**
     * Migrates wallets at the backend if they have not been migrated yet.
     */
    suspend fun migrateWalletsIfNeeded(): Result<Unit>
}
