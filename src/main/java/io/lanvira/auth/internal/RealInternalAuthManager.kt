/*
 * Manages the signed-in session: it restores persisted tokens at startup, runs logins and account
 * link, update and unlink calls, and refreshes tokens on demand. Each change is written to the
 * injected auth state repository, and the other methods read that state before they act. Server
 * responses go through handleAuthResponse. There a 4xx rejection logs the user out, other errors
 * leave stored credentials alone, and a success is applied according to its set, ignore or clear
 * action. Sessions from a custom access token are renewed by logging in again with the registered
 * token provider, not by a refresh call. Each stored session may start a wallet migration unless
 * automatic migration is disabled.
 */
package io.lanvira.auth.internal

import io.lanvira.auth.AuthRefreshService
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraReadyStateManager
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.SessionClearedException
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.UpdateAccountType
import io.lanvira.auth.jwt.DecodeJwt
import io.lanvira.auth.persistence.InternalAuthSessionTokens
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.session.internal.AuthSessionResponseTokens
import io.lanvira.auth.session.internal.SessionUpdateAction
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.NoNetworkException
import io.lanvira.network.LanviraApiException
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.network.toResult
import io.lanvira.wallet.migration.WalletMigration
import io.lanvira.wallet.migration.WalletMigrationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.tatarka.inject.annotations.Inject

/**
 * The disableAutomaticMigration flag decides whether updateAuthSession follows every stored
 * session with a wallet migration attempt.
 */
@Inject
internal class RealInternalAuthManager(
    private val authRepository: AuthRepository,
    private val authStateRepository: MutableInternalAuthStateRepository,
    private val lanviraLogger: LanviraLogger,
    private val decodeJwt: DecodeJwt,
    private val authRefreshService: AuthRefreshService,
    private val networkStateManager: NetworkStateManager,
    private val disableAutomaticMigration: Boolean,
    private val walletMigration: WalletMigration,
    lanviraUserCreator: (InternalAuthManager) -> LanviraUser,
) : InternalAuthManager {
    /**
     * Built in init by lanviraUserCreator, which receives this manager. The same instance is
     * returned by login, linkAccount and unlink.
     */
    override val lanviraUser: LanviraUser
    /**
     * SupervisorJob keeps one failed child coroutine (the startup restore or the network observer)
     * from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Stays null until setTokenProvider is called. While it is null, a custom-access-token session
     * cannot be renewed and reAuthenticateWithCustomAuth logs the user out.
     */
    private var tokenProvider: (suspend () -> String)? = null
    /**
     * Serializes restorePriorSessionIfNeeded. A second caller waits for the first to finish, then
     * rechecks the auth state before doing any work.
     */
    private val restoreSessionMutex = Mutex()
    /**
     * Kept in a field so the network-restored collector can cancel its own job once it has handled
     * one event.
     */
    private var networkUpdatesJob: Job? = null
    private var lanviraReadyStateManager: LanviraReadyStateManager = LanviraReadyStateManager()

    /**
     * Startup runs on the IO scope, so the constructor returns before the session is restored.
     * Callers that need a settled state must call awaitInitializationComplete.
     */
    init {
        lanviraUser = lanviraUserCreator(this)
        scope.launch {
            // Only a confirmed disconnection takes the offline path. An unknown network state
            // still tries a normal restore.
            if (networkStateManager.current.isConfirmedDisconnected) {
                lanviraLogger.debug("Lanvira initialized with no network connectivity.")
                handleNetworkOfflineAtInit()
            } else {
                restorePriorSessionIfNeeded()
            }

            lanviraLogger.internal("Setting lanvira ready state to true")
            // Ready is set after either branch, whatever the outcome, so
            // awaitInitializationComplete never waits on a failed restore.
            lanviraReadyStateManager.setReady(true)
        }
    }

    /**
     * Replaces any earlier provider. It is read only when a custom-access-token session has to be
     * renewed.
     */
    override fun setTokenProvider(tokenProvider: suspend () -> String) {
        this.tokenProvider = tokenProvider
    }

    override suspend fun awaitInitializationComplete() {
        lanviraReadyStateManager.awaitReady()
        lanviraLogger.internal("Lanvira is ready")
    }

    /**
     * Only checks whether tokens are stored. It does not check that they are still valid.
     */
    override suspend fun hasPersistedAuthCredentials(): Boolean {
        val priorSessionTokens = authStateRepository.loadPersistedSessionTokens()

        return priorSessionTokens != null
    }

    /**
     * Runs only at startup when the network is confirmed down, so no server call is made here.
     */
    private suspend fun handleNetworkOfflineAtInit() {
        val priorSessionTokens = authStateRepository.loadPersistedSessionTokens()

        when {
            priorSessionTokens != null -> {
                lanviraLogger.debug("""
                    A prior user session exists, but Lanvira can't verify the authenticated state of the user
                    until network connectivity is restored. The auth state will remain "AuthenticatedUnverified" until
                    connectivity is restored, at which point, Lanvira will automatically attempt to confirm
                    the user's authenticated state.

                    Alternatively, you may call Lanvira.onNetworkRestored once you determine network is restored.
                """.trimIndent())
                // Keeps the stored tokens, but marks the user as not yet confirmed by the server.
                authStateRepository.updateInternalAuthState(InternalAuthState.AuthenticatedUnverified)
                // Confirmation is deferred to the first network-restored event, handled in
                // subscribeToNetworkRestoredUpdates.
                subscribeToNetworkRestoredUpdates()
            }
            else -> {
                lanviraLogger.debug("No prior session -- setting auth state to Unauthenticated")
                logout()
            }
        }
    }

    /**
     * Reached from init and from outside callers. The mutex together with the early return makes
     * repeated calls do no work once the state is determined.
     */
    override suspend fun restorePriorSessionIfNeeded() {
        restoreSessionMutex.withLock {
            if (authStateRepository.internalAuthState.value.hasBeenDetermined()) {
                lanviraLogger.debug("User auth state already determined. No need to restore.")
                return
            }

            val priorSessionTokens = authStateRepository.loadPersistedSessionTokens()

            when {
                priorSessionTokens != null -> {
                    lanviraLogger.debug("Prior session exists! Attempting to restore")

                    // The outcome is read only through its exception. The first matching case
                    // wins, so a 4xx LanviraApiException logs out even though other failures fall
                    // through.
                    refreshSessionFromTokens(priorSessionTokens).also { result ->
                        result.exceptionOrNull().apply {
                            when {
                                this == null -> {
                                    lanviraLogger.debug("Prior session successfully restored.")
                                }
                                // Example: a 401 from the refresh endpoint clears the state to
                                // Unauthenticated. A 503, or NoNetworkException when the network
                                // drops between the checks, goes to the else branch instead.
                                isDefinitivelyLanviraApiResponseError(this) -> {
                                    lanviraLogger.debug("Lanvira API rejected session refresh when restoring session, clearing user credentials.")
                                    logout()
                                }
                                // No extra logout is needed here, because handleClearAuthSession
                                // already called logout before returning this exception.
                                this is SessionClearedException -> {
                                    lanviraLogger.debug("Lanvira backend requested session clear during restoration. User has been logged out.")
                                }
                                else -> {
                                    lanviraLogger.debug("""
                                Session restoration failed, but not from Lanvira API rejection.
                                Updating auth state to AuthenticatedUnverified, and will not
                                clear user credentials.
                                Error: $this
                            """.trimIndent())
                                    // Non-rejection failures keep the tokens. A later
                                    // refreshSession or refreshSessionIfNeeded call retries them
                                    // through refreshSessionForAuthenticatedUnverified.
                                    authStateRepository.updateInternalAuthState(InternalAuthState.AuthenticatedUnverified)
                                }
                            }
                        }
                    }
                }
                else -> {
                    lanviraLogger.internal("No prior session to restore, setting auth state to Unauthenticated.")
                    // A missing token set moves the state to Unauthenticated, so it counts as
                    // determined on the next call.
                    logout()
                }
            }
        }
    }

    /**
     * Follows the same steps as updateAccount and unlink: get a valid session, call the repository
     * with its access token, then store the returned user in a copy of the session. Any failure
     * returns early and leaves the state unchanged.
     */
    override suspend fun linkAccount(linkType: LinkType): Result<LanviraUser> {
        val authSession = refreshSessionIfNeeded().getOrElse {
            return Result.failure(it)
        }

        val user =
            authRepository.link(linkType, authSession.accessToken).toResult().getOrElse {
                return Result.failure(it)
            }

        // Tokens and login method stay as they were. Only the user is replaced before
        // updateAuthSession stores it.
        val session = authSession.copy(user = user)
        updateAuthSession(session)

        return Result.success(lanviraUser)
    }

    override suspend fun updateAccount(loginType: LoginType): Result<Unit> {
        val authSession = refreshSessionIfNeeded().getOrElse {
            return Result.failure(it)
        }

        // Checked before any network call, so a user with no linked email or phone fails locally.
        val updateAccountType = loginType.toUpdateAccountType(authSession).getOrElse {
            return Result.failure(it)
        }

        val user =
            authRepository.update(updateAccountType, authSession.accessToken).toResult().getOrElse {
                return Result.failure(it)
            }

        val session = authSession.copy(user = user)
        updateAuthSession(session)

        return Result.success(Unit)
    }

    override suspend fun unlink(accountType: UnlinkAccountType): Result<LanviraUser> {
        val authSession = refreshSessionIfNeeded().getOrElse {
            return Result.failure(it)
        }

        val user =
            authRepository.unlink(accountType, authSession.accessToken).toResult().getOrElse {
                return Result.failure(it)
            }

        val session = authSession.copy(user = user)
        updateAuthSession(session)

        return Result.success(lanviraUser)
    }

    /**
     * Builds the update request from the value currently linked plus the new value and
     * verification code in loginType. Example: a linked email and LoginType.Email for a new
     * address give UpdateAccountType.Email(old, new, code).
     */
    private fun LoginType.toUpdateAccountType(authSession: InternalAuthSession): Result<UpdateAccountType> = when (this) {
        is LoginType.Email -> {
            val currentEmail = authSession.user.emailAddress ?: return Result.failure(
                AuthenticationException("User must have an existing email linked to update it."),
            )
            Result.success(
                UpdateAccountType.Email(
                    currentEmail,
                    this.emailAddress,
                    this.code,
                ),
            )
        }
        is LoginType.Sms -> {
            val currentPhone = authSession.user.phoneNumber ?: return Result.failure(
                AuthenticationException("User must have an existing phone number linked to update it."),
            )
            Result.success(
                UpdateAccountType.Sms(
                    currentPhone,
                    this.phoneNumber,
                    this.code,
                ),
            )
        }
        else -> {
            // Any login type other than Email or Sms fails here, and no repository call is made.
            Result.failure(
                AuthenticationException("Email address not specified."),
            )
        }
    }

    /**
     * On success this returns the shared lanviraUser object rather than the session.
     */
    override suspend fun login(loginType: LoginType) = internalLogin(loginType).map { lanviraUser }

    /**
     * Called only from the offline-at-init path. Each call replaces the stored job reference.
     */
    private fun subscribeToNetworkRestoredUpdates() {
        networkUpdatesJob = scope.launch {
            networkStateManager.observeNetworkRestored().collectLatest {
                // Confirm the unverified session once connectivity is back
                if (authStateRepository.internalAuthState.value is InternalAuthState.AuthenticatedUnverified) {
                    // Skipped if the state changed meanwhile, for example after a login or logout.
                    // The refresh result is not checked here.
                    refreshSession()
                }
                // Cancels the collector after the first restored event, so later reconnects do not
                // trigger another refresh.
                networkUpdatesJob?.cancel()
            }
        }
    }

    /**
     * Shared by public login and custom-token re-authentication. A failure is logged here and then
     * classified by handleAuthResponse.
     */
    private suspend fun internalLogin(loginType: LoginType): Result<InternalAuthSession> {
        val authResult =
            authRepository.authenticate(loginType).toResult().also { result ->
                result.exceptionOrNull()?.let { error ->
                    lanviraLogger.internal("Login failed, error: $error")
                }
            }

        return handleAuthResponse(authResult)
    }

    /**
     * The let block always returns a failure, so the elvis branch runs only for a successful
     * response. Example: a 403 logs out and returns the error, while a timeout returns the error
     * and leaves the state alone.
     */
    private suspend fun handleAuthResponse(authResponse: Result<AuthSessionResponse>): Result<InternalAuthSession> =
        authResponse.exceptionOrNull()?.let {
            if (isDefinitivelyLanviraApiResponseError(it)) {
                lanviraLogger.debug("Lanvira API rejected auth request, logging user out.")
                logout()
            } else {
                lanviraLogger.debug("""
                  Auth request failed, but not because Lanvira API returned a 401. 
                  Bubbling error up without clearing user credentials.
                  Error: $it
              """.trimIndent())
            }

            Result.failure(it)
        } ?: handleSuccessfulAuthResponse(authResponse.getOrThrow())

    /**
     * Any 4xx LanviraApiException counts as a definite rejection of the credentials. 5xx codes,
     * network errors and other exception types return false, so the tokens are kept. For example,
     * 401 and 499 give true, while 500 and 503 give false.
     */
    private fun isDefinitivelyLanviraApiResponseError(throwable: Throwable): Boolean {
        val statusCode = (throwable as? LanviraApiException)?.statusCode
        return statusCode != null && (400..499).contains(statusCode)
    }

    /**
     * The server's action decides the result even when the HTTP call succeeded. Clear turns a
     * success into a SessionClearedException.
     */
    private suspend fun handleSuccessfulAuthResponse(authSessionResponse: AuthSessionResponse): Result<InternalAuthSession> =
        when (val sessionUpdateAction = authSessionResponse.sessionUpdateAction) {
            is SessionUpdateAction.Clear -> handleClearAuthSession()
            is SessionUpdateAction.Ignore -> {
                handleIgnoreAuthSession(
                    authSessionResponse.user,
                    sessionUpdateAction.authSessionResponseTokens,
                    authSessionResponse.loginMethod,
                )
            }
            is SessionUpdateAction.Set -> {
                handleSetAuthSession(
                    authSessionResponse.user,
                    sessionUpdateAction.authSessionResponseTokens,
                    authSessionResponse.loginMethod,
                )
            }
        }

    /**
     * Stores the new session as Authenticated. Through updateAuthSession this can also start a
     * wallet migration before returning.
     */
    private suspend fun handleSetAuthSession(
        user: InternalLanviraUser,
        tokens: AuthSessionResponseTokens,
        loginMethod: LoginMethod,
    ): Result<InternalAuthSession> {
        val newInternalAuthSession = createInternalAuthSession(user, tokens, loginMethod)
        updateAuthSession(newInternalAuthSession)

        return Result.success(newInternalAuthSession)
    }

    private suspend fun handleClearAuthSession(): Result<InternalAuthSession> {
        logout()
        return Result.failure(
            SessionClearedException(
                "Authenticate was successful, but Lanvira backend requested this user be logged out.",
            ),
        )
    }

    /**
     * Ignore with tokens acts like Set. Without tokens, only the user of the current Authenticated
     * session is replaced and its tokens are kept.
     */
    private suspend fun handleIgnoreAuthSession(
        user: InternalLanviraUser,
        tokens: AuthSessionResponseTokens?,
        loginMethod: LoginMethod,
    ): Result<InternalAuthSession> =
        tokens?.let {
            handleSetAuthSession(user, it, loginMethod)
        } ?: run {
            val currAuthState = authStateRepository.internalAuthState.value
            // Without an Authenticated state there is no session to attach the user to, so the
            // call fails. This includes AuthenticatedUnverified.
            if (currAuthState is InternalAuthState.Authenticated) {
                val session = currAuthState.session
                val updatedSession = session.copyAndUpdateUser(user)
                Result.success(updatedSession)
            } else {
                Result.failure(
                    AuthenticationException("User must be authenticated before calling refresh user."),
                )
            }
        }

    /**
     * The login method is stored with the tokens so later refreshes can choose between a refresh
     * call and custom-token re-authentication.
     */
    private fun createInternalAuthSession(
        user: InternalLanviraUser,
        tokens: AuthSessionResponseTokens,
        loginMethod: LoginMethod,
    ): InternalAuthSession =
        InternalAuthSession(
            user = user,
            accessToken = tokens.token,
            refreshToken = tokens.refreshToken,
            identityToken = tokens.identityToken,
            loginMethod = loginMethod,
        )

    /**
     * Reads the current state without suspending or refreshing, so an Authenticated session with
     * an expired token is still passed to onAuthenticated.
     */
    override fun <T> authenticatedOrDefault(
        onAuthenticated: (InternalAuthSession) -> T,
        defaultValue: () -> T,
    ): T =
        authStateRepository.internalAuthState.value.let { authState ->
            when (authState) {
                is InternalAuthState.Authenticated -> {
                    onAuthenticated(authState.session)
                }
                else -> {
                    defaultValue()
                }
            }
        }

    /**
     * Unlike authenticatedOrDefault, this refreshes an expired or unverified session first, so
     * onAuthenticated gets a session whose token was valid when checked.
     */
    override suspend fun <T> ensureAuthenticated(onAuthenticated: suspend (InternalAuthSession) -> Result<T>): Result<T> {
        val session = refreshSessionIfNeeded().getOrElse {
            return Result.failure(it)
        }
        return onAuthenticated(session)
    }

    /**
     * Only an Authenticated session can be refreshed this way. The session extension decides
     * between a user fetch and a full token refresh.
     */
    override suspend fun refreshUser(): Result<InternalAuthSession> {
        val currAuthState = authStateRepository.internalAuthState.value
        return if (currAuthState is InternalAuthState.Authenticated) {
            val session = currAuthState.session
            session.refreshUser()
        } else {
            Result.failure(
                AuthenticationException("User must be authenticated before calling refresh user."),
            )
        }
    }

    /**
     * Always refreshes an Authenticated session, whatever the token's expiry.
     * AuthenticatedUnverified is retried from the stored tokens.
     */
    override suspend fun refreshSession(): Result<InternalAuthSession> =
        when (val currAuthState = authStateRepository.internalAuthState.value) {
            is InternalAuthState.Authenticated -> {
                val session = currAuthState.session
                session.refreshSession()
            }
            is InternalAuthState.AuthenticatedUnverified -> {
                refreshSessionForAuthenticatedUnverified()
            }
            else -> {
                Result.failure(
                    AuthenticationException("User must be authenticated before calling refresh."),
                )
            }
        }

    /**
     * Moves the state to Unauthenticated. Several failure paths in this class depend on this to
     * clear the user.
     */
    override suspend fun logout() {
        authStateRepository.updateInternalAuthState(InternalAuthState.Unauthenticated)
    }

    /**
     * Same dispatch as refreshSession, except an Authenticated session is refreshed only when its
     * access token has expired.
     */
    override suspend fun refreshSessionIfNeeded(): Result<InternalAuthSession> =
        when (val currAuthState = authStateRepository.internalAuthState.value) {
            is InternalAuthState.Authenticated -> {
                val session = currAuthState.session
                session.refreshSessionIfNeeded()
            }
            is InternalAuthState.AuthenticatedUnverified -> {
                refreshSessionForAuthenticatedUnverified()
            }
            else -> {
                Result.failure(
                    AuthenticationException("User must be authenticated before calling refresh session."),
                )
            }
        }

    /**
     * Success and PartialFailure re-fetch the user so that migrated wallets show up. The result of
     * that refreshUser call is ignored, and only the migration outcome is returned.
     */
    override suspend fun migrateWalletsIfNeeded(): Result<Unit> =
        when (val result = walletMigration.migrateIfNeeded()) {
            is WalletMigrationResult.NotRequired -> {
                Result.success(Unit)
            }
            is WalletMigrationResult.Failure -> {
                Result.failure(result.error)
            }
            is WalletMigrationResult.Success -> {
                refreshUser()
                Result.success(Unit)
            }
            is WalletMigrationResult.PartialFailure -> {
                refreshUser()
                Result.failure(result.error)
            }
        }

    /**
     * Uses the persisted tokens rather than an in-memory session, because AuthenticatedUnverified
     * holds none. With no stored tokens, the user is logged out.
     */
    private suspend fun refreshSessionForAuthenticatedUnverified(): Result<InternalAuthSession> {
        val priorSessionTokens = authStateRepository.loadPersistedSessionTokens()

        return when {
            priorSessionTokens != null -> {
                refreshSessionFromTokens(priorSessionTokens)
            }
            else -> {
                logout()
                Result.failure(
                    AuthenticationException("User must be authenticated before calling refresh session."),
                )
            }
        }
    }

    /**
     * The state is written before migration, so migration code sees the new session. The migration
     * result is dropped and never fails the caller.
     */
    private suspend fun updateAuthSession(authSession: InternalAuthSession) {
        authStateRepository.updateInternalAuthState(InternalAuthState.Authenticated(authSession))

        if (disableAutomaticMigration) return

        migrateWalletsIfNeeded()
    }

    /**
     * Example: an access token whose decoded JWT reports it is expired goes to refreshSession. Any
     * other token returns this same session unchanged.
     */
    private suspend fun InternalAuthSession.refreshSessionIfNeeded(): Result<InternalAuthSession> {
        val jwt = decodeJwt(accessToken)
        return if (jwt.isExpired()) {
            refreshSession()
        } else {
            Result.success(this)
        }
    }

    /**
     * An expired token takes a full refresh, whose auth response carries a user, so no separate
     * user fetch is made.
     */
    private suspend fun InternalAuthSession.refreshUser(): Result<InternalAuthSession> {
        val jwt = decodeJwt(accessToken)
        return if (jwt.isExpired()) {
            refreshSession()
        } else {
            val refreshedUser =
                authRepository.refreshUser(accessToken).toResult().getOrElse {
                    return Result.failure(it)
                }
            Result.success(copyAndUpdateUser(refreshedUser))
        }
    }

    /**
     * Stores the copy as well as returning it, so the auth state and the caller see the same user.
     */
    private suspend fun InternalAuthSession.copyAndUpdateUser(updatedUser: InternalLanviraUser): InternalAuthSession {
        val updatedSession = copy(user = updatedUser)
        updateAuthSession(updatedSession)

        return updatedSession
    }

    /**
     * A confirmed disconnection fails at once with NoNetworkException before any request, and the
     * state is left unchanged.
     */
    private suspend fun InternalAuthSession.refreshSession(): Result<InternalAuthSession> {
        val currentNetworkState = networkStateManager.current
        if (currentNetworkState.isConfirmedDisconnected) {
            return Result.failure(NoNetworkException)
        }

        // Custom-access-token sessions have no refresh call here. They get a fresh login from the
        // token provider.
        return when (loginMethod) {
            LoginMethod.CustomAccessToken -> reAuthenticateWithCustomAuth()
            else -> refreshTokensWithLanvira(accessToken, refreshToken, loginMethod)
        }
    }

    /**
     * Mirrors the session extension refreshSession, but takes persisted tokens so it works when no
     * in-memory session exists.
     */
    private suspend fun refreshSessionFromTokens(tokens: InternalAuthSessionTokens): Result<InternalAuthSession> {
        val currentNetworkState = networkStateManager.current
        if (currentNetworkState.isConfirmedDisconnected) {
            return Result.failure(NoNetworkException)
        }

        return when (tokens.loginMethod) {
            LoginMethod.CustomAccessToken -> reAuthenticateWithCustomAuth()
            else -> refreshTokensWithLanvira(tokens.accessToken, tokens.refreshToken, tokens.loginMethod)
        }
    }

    /**
     * The response goes through handleAuthResponse, so a 4xx on refresh logs the user out just as
     * a rejected login does.
     */
    private suspend fun refreshTokensWithLanvira(
        currentAccessToken: String,
        currentRefreshToken: String,
        currentLoginMethod: LoginMethod,
    ): Result<InternalAuthSession> {
        val response = authRefreshService.refreshSession(currentAccessToken, currentRefreshToken, currentLoginMethod)
        return handleAuthResponse(response.toResult())
    }

    /**
     * The elvis branch runs only when no token provider is set, because a successful let always
     * gives a non-null Result. An exception thrown by the provider is not caught here.
     */
    private suspend fun reAuthenticateWithCustomAuth(): Result<InternalAuthSession> =
        tokenProvider?.invoke()?.let { customAuthAccessToken ->
            val type = LoginType.CustomAccessToken(customAuthAccessToken)
            internalLogin(type)
        } ?: run {
            // Without a provider the custom session cannot be renewed, so the state is cleared
            // rather than left authenticated.
            lanviraLogger.debug("Custom access token from tokenProvider null. Logging user out.")
            logout()
            Result.failure(
                AuthenticationException("Custom access token from tokenProvider null. Logging user out."),
            )
        }
}
