/*
 * Tracks the current user's authenticated state and keeps it in the auth state repository. It
 * restores a persisted session at startup, logs users in, links accounts and refreshes access
 * tokens on demand. At construction a background coroutine either restores the prior session or,
 * when the network is confirmed down and tokens are persisted, waits for a network-restored event
 * before restoring. Either way it then marks the ready state that awaitInitializationComplete
 * waits on. Every login and Lanvira refresh response passes through handleAuthResponse: a failure
 * or a Clear action sets Unauthenticated, a Set stores a new session, and an Ignore without tokens
 * only swaps the user in the current session. Session restore is serialized by a mutex and skipped
 * once the auth state has been determined.
 */
package io.lanvira.auth

import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.internal.InternalAuthState
import io.lanvira.auth.internal.InternalLanviraUser
import io.lanvira.auth.internal.InternalSiweMessage
import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.jwt.DecodeJwt
import io.lanvira.auth.oAuth.OAuthInitRequest
import io.lanvira.auth.oAuth.OAuthInitResponse
import io.lanvira.auth.otp.OtpRequestType
import io.lanvira.auth.persistence.InternalAuthSessionTokens
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.session.internal.AuthSessionResponseTokens
import io.lanvira.auth.session.internal.SessionUpdateAction
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.NoNetworkException
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.network.toResult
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
 * lanviraUserCreator is called once during init, with this manager as its argument, and its result
 * is kept as lanviraUser; every successful login returns that same object rather than a new one.
 */
@Inject
internal class RealAuthManager(
    private val authRepository: AuthRepository,
    internal val authStateRepository: InternalAuthStateRepository,
    internal val lanviraLogger: LanviraLogger,
    private val decodeJwt: DecodeJwt,
    private val authRefreshService: AuthRefreshService,
    private val networkStateManager: NetworkStateManager,
    lanviraUserCreator: (AuthManager) -> LanviraUser,
) : AuthManager {
    /**
     * SupervisorJob keeps a failure in one launched coroutine, such as the startup restore or the
     * network listener, from cancelling the other; the IO dispatcher runs repository and network
     * work off the caller's thread.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val lanviraUser: LanviraUser

    /**
     * Set only when init found persisted tokens while offline; the collector cancels this job
     * itself after handling its first network-restored event.
     */
    internal var networkUpdatesJob: Job? = null

    /**
     * Ready is set at the end of the startup coroutine even on the offline path, where the manager
     * has only subscribed to network updates and has not changed the auth state.
     */
    private var lanviraReadyStateManager = LanviraReadyStateManager()

    /**
     * Used only to re-authenticate sessions whose login method is CustomAccessToken; while it is
     * null, or when it returns null, such a refresh logs the user out.
     */
    private var tokenProvider: (suspend () -> String?)? = null

    /**
     * Shared by every caller of restorePriorSessionIfNeeded, here the startup coroutine and the
     * network-restored collector, so their token loads and refreshes cannot interleave.
     */
    private val restoreSessionMutex = Mutex()

    init {
        // lanviraUser is assigned before the startup coroutine is launched, so it is already set
        // whenever login maps a result to it.
        this.lanviraUser = lanviraUserCreator(this)

        scope.launch {
            // A confirmed-disconnected state skips the refresh attempt entirely, because restoring
            // would need the network and would otherwise end in logout.
            if (networkStateManager.current.isConfirmedDisconnected) {
                this@RealAuthManager.lanviraLogger.debug("Lanvira initialized with no network connectivity.")
                handleNetworkOfflineAtInit()
            } else {
                restorePriorSessionIfNeeded()
            }

            this@RealAuthManager.lanviraLogger.debug("Setting lanvira ready state to true")
            // Reached after either branch returns, so awaiting readiness never means the auth
            // state is Authenticated.
            lanviraReadyStateManager.setReady(true)
        }
    }

    override fun setTokenProvider(tokenProvider: suspend () -> String?) {
        this.tokenProvider = tokenProvider
    }

    /**
     * Suspends until the startup coroutine has set ready; calls made after that return at once.
     */
    suspend fun awaitInitializationComplete() {
        lanviraReadyStateManager.awaitReady()
        lanviraLogger.debug("Lanvira is ready")
    }

    /**
     * Only checks that tokens are present in storage; it does not decode them or check their
     * expiry.
     */
    suspend fun hasPersistedAuthCredentials(): Boolean {
        val priorSessionTokens = authStateRepository.loadPersistedSessionTokens()
        return priorSessionTokens != null
    }

    private suspend fun handleNetworkOfflineAtInit() {
        val priorSessionTokens = authStateRepository.loadPersistedSessionTokens()

        if (priorSessionTokens != null) {
            lanviraLogger.error(
                """A prior user session exists, but Lanvira can't verify the authenticated state of the user
               |until network connectivity is restored. The auth state will remain "NotReady" until
               |connectivity is restored, at which point, Lanvira will automatically attempt to determine
               |the user's authenticated state.
               |
               |Alternatively, you may call Lanvira.onNetworkRestored once you determine network is restored.
               """.trimMargin()
            )

            // Persisted tokens exist but cannot be checked, so the auth state is left untouched
            // and the restore is deferred until connectivity returns.
            subscribeToNetworkRestoredUpdates()
        } else {
            lanviraLogger.debug("No prior session -- setting auth state to Unauthenticated")
            // With nothing persisted there is nothing to verify, so Unauthenticated is set at once
            // without needing the network.
            logout()
        }
    }

    override suspend fun generateOAuthUrl(
        oAuthInitRequest: OAuthInitRequest
    ): Result<OAuthInitResponse> {
        return authRepository.generateOAuthUrl(oAuthInitRequest).toResult()
    }

    suspend fun restorePriorSessionIfNeeded() {
        // This function can be invoked multiple times, but we should only ever
        // try to restore a prior session ONCE. That being the case, we use a mutex
        // to enforce mutually-exclusive execution of this function. Furthermore, we
        // check the Lanvira auth state to determine if we've determined the user's auth
        // state. If yes, a different caller already completed restoring the session.
        this.restoreSessionMutex.withLock {
            // A second caller, such as the network collector after another call has already
            // restored the session, returns here without loading tokens again.
            if (authStateRepository.internalAuthState.value.hasBeenDetermined()) {
                lanviraLogger.debug("User auth state already determined. No need to restore.")
                return
            }

            val priorSessionTokens = authStateRepository.loadPersistedSessionTokens()

            if (priorSessionTokens == null) {
                lanviraLogger.internal("No prior session to restore, setting auth state to Unauthenticated.")
                logout()
                return
            }

            lanviraLogger.debug("Prior session exists! Attempting to restore")
            // Uses the token-based overload, because no in-memory session exists yet; any failure,
            // including NoNetworkException if connectivity drops meanwhile, leads to logout below.
            val restoreResult = refreshSession(priorSessionTokens)
            if (restoreResult.isSuccess) {
                lanviraLogger.debug("Prior session successfully restored.")
            } else {
                lanviraLogger.debug("Failed to restore prior session, settings auth state to Unauthenticated.")
                logout()
            }
        }
    }

    override suspend fun linkAccount(loginType: LoginType): Result<Unit> {
        // Refreshing first means the link call receives an unexpired access token; if the user is
        // not authenticated, that error is returned unchanged.
        val authSession = refreshSessionIfNeeded().getOrElse {
            return Result.failure(it)
        }

        val linkedUserResult = authRepository.link(loginType, authSession.accessToken).toResult()

        if (linkedUserResult.isSuccess) {
            // Only the user is replaced, and the session's tokens and login method stay as they
            // were before linking.
            val updatedAuthSession =
                authSession.copy(user = linkedUserResult.getOrThrow())
            updateAuthSession(updatedAuthSession)
            return Result.success(Unit)
        } else {
            return Result.failure(linkedUserResult.exceptionOrNull()!!)
        }
    }

    override suspend fun generateSiweMessage(walletAddress: String): Result<InternalSiweMessage> {
        return authRepository.generateSiweMessage(walletAddress).toResult()
    }

    override suspend fun login(loginType: LoginType): Result<LanviraUser> {
        // The session produced by login is stored in the repository; callers get the shared
        // lanviraUser object, which reads that state.
        return internalLogin(loginType).map {
            lanviraUser
        }
    }

    override suspend fun sendOtp(otpRequestType: OtpRequestType): Result<Unit> {
        // The repository reports a Boolean; mapCatching turns a false into a failed Result
        // carrying the thrown AuthenticationException instead of letting it propagate.
        return authRepository.sendOtp(otpRequestType).toResult().mapCatching {
            if (it) {
                Unit
            } else {
                throw AuthenticationException("Error sending OTP.")
            }
        }
    }

    private fun subscribeToNetworkRestoredUpdates() {
        // The job is assigned after launch returns, and the collector reads it when an event
        // arrives, so it can cancel its own collection.
        this.networkUpdatesJob =
            scope
                .launch {
                    networkStateManager
                        .observeNetworkRestored()
                        .collectLatest {
                            // Once connectivity is back, determine the auth state and stop listening
                            restorePriorSessionIfNeeded()
                            // Cancelling ends collection after the first handled event; the mutex
                            // and determined-state check would stop a repeated restore anyway.
                            networkUpdatesJob?.cancel()
                        }
                }
    }

    /**
     * A failed authenticate call also goes through handleAuthResponse, so a failed login sets
     * Unauthenticated even if a user was authenticated before.
     */
    private suspend fun internalLogin(loginType: LoginType): Result<InternalAuthSession> {
        return authRepository
            .authenticate(loginType)
            .toResult()
            .onFailure {
                lanviraLogger.internal("Login failed, error: $it")
            }
            .handleAuthResponse()
    }

    /**
     * On failure the state is set to Unauthenticated first, then the original error is returned
     * unchanged to the caller.
     */
    private suspend fun Result<AuthSessionResponse>.handleAuthResponse(): Result<InternalAuthSession> {
        return this.fold(
            onSuccess = {
                it.handleSuccessfulAuthResponse()
            },
            onFailure = {
                logout()
                Result.failure(it)
            },
        )
    }

    private suspend fun AuthSessionResponse.handleSuccessfulAuthResponse(): Result<InternalAuthSession> {
        // The backend's action, not only the call's success, decides the outcome: Clear turns a
        // successful response into a failed Result.
        return when (sessionUpdateAction) {
            is SessionUpdateAction.Clear -> handleClearAuthSession()
            is SessionUpdateAction.Ignore ->
                handleIgnoreAuthSession(
                    user = user,
                    sessionUpdateAction.authSessionResponseTokens,
                    loginMethod = loginMethod,
                )
            is SessionUpdateAction.Set ->
                handleSetAuthSession(
                    user = user,
                    sessionUpdateAction.authSessionResponseTokens,
                    loginMethod = loginMethod,
                )
        }
    }

    /**
     * Builds a fresh session from the response tokens and stores it as Authenticated, replacing
     * any previous session.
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
        // Returned after the state is already Unauthenticated, so callers see a failure even
        // though the network call succeeded.
        return Result.failure(
            AuthenticationException(
                "Authenticate was successful, but Lanvira backend requested this user be logged out."
            )
        )
    }

    private suspend fun handleIgnoreAuthSession(
        user: InternalLanviraUser,
        tokens: AuthSessionResponseTokens?,
        loginMethod: LoginMethod,
    ): Result<InternalAuthSession> {
        // When tokens are present, handle the response like a "Set" action
        if (tokens != null) {
            return handleSetAuthSession(user, tokens, loginMethod)
        }

        // Without tokens only the user can change: if the state is Authenticated, the stored
        // session keeps its tokens and takes the new user; otherwise a failure is returned and the
        // state is left unchanged.
        val currAuthState = authStateRepository.internalAuthState.value
        if (currAuthState is InternalAuthState.Authenticated) {
            val updatedSession = currAuthState.session.copyAndUpdateUser(user)
            return Result.success(updatedSession)
        }
        val errorMessage = "User must be authenticated before calling refresh user."
        return Result.failure(AuthenticationException(errorMessage))
    }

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

    override fun <T> authenticatedOrDefault(
        onAuthenticated: (InternalAuthSession) -> T,
        default: () -> T,
    ): T {
        // Reads a synchronous snapshot without refreshing, so onAuthenticated may receive a
        // session whose access token has expired.
        val currAuthState = authStateRepository.internalAuthState.value
        return if (currAuthState is InternalAuthState.Authenticated) {
            onAuthenticated(currAuthState.session)
        } else {
            default()
        }
    }

    override suspend fun <T> ensureAuthenticated(
        onAuthenticated: suspend (InternalAuthSession) -> Result<T>
    ): Result<T> {
        // The block runs only with a session that refreshSessionIfNeeded has checked, and its own
        // Result is returned as is.
        return refreshSessionIfNeeded().fold(
            onSuccess = { authSession ->
                onAuthenticated(authSession)
            },
            onFailure = { error -> Result.failure(error) },
        )
    }

    override suspend fun refreshUser(): Result<InternalAuthSession> {
        // Fails without touching the auth state when no user is authenticated; the same holds for
        // the two methods below.
        val currAuthState = authStateRepository.internalAuthState.value
        if (currAuthState is InternalAuthState.Authenticated) {
            return refreshUser(currAuthState.session)
        }
        val errorMessage = "User must be authenticated before calling refresh user."
        return Result.failure(AuthenticationException(errorMessage))
    }

    override suspend fun refreshSession(): Result<InternalAuthSession> {
        val currAuthState = authStateRepository.internalAuthState.value
        if (currAuthState is InternalAuthState.Authenticated) {
            return refreshSession(currAuthState.session)
        }
        val errorMessage = "User must be authenticated before calling refresh."
        return Result.failure(AuthenticationException(errorMessage))
    }

    suspend fun logout() {
        // Every failure path that ends a session, from failed responses, Clear actions, a missing
        // custom token and failed restores, comes through here.
        authStateRepository.updateInternalAuthState(InternalAuthState.Unauthenticated)
    }

    override suspend fun refreshSessionIfNeeded(): Result<InternalAuthSession> {
        val currAuthState = authStateRepository.internalAuthState.value
        if (currAuthState is InternalAuthState.Authenticated) {
            return refreshSessionIfNeeded(currAuthState.session)
        }
        val errorMessage = "User must be authenticated before calling refresh session."
        return Result.failure(AuthenticationException(errorMessage))
    }

    private suspend fun updateAuthSession(authSession: InternalAuthSession) {
        // Wraps the session and writes it to the repository, which holds it as the current
        // Authenticated state.
        authStateRepository.updateInternalAuthState(InternalAuthState.Authenticated(authSession))
    }

    private suspend fun refreshSessionIfNeeded(
        session: InternalAuthSession
    ): Result<InternalAuthSession> {
        // Example: an access token that has not expired is returned unchanged with no network
        // call; an expired one goes through a full refresh.
        val jwt = decodeJwt(session.accessToken)

        return if (jwt.isExpired) {
            refreshSession(session)
        } else {
            Result.success(session)
        }
    }

    private suspend fun refreshUser(session: InternalAuthSession): Result<InternalAuthSession> {
        val jwt = decodeJwt(session.accessToken)

        // An expired token triggers a full session refresh instead, whose response carries the
        // user; otherwise the user is fetched with the current token and stored.
        return if (jwt.isExpired) {
            refreshSession(session)
        } else {
            val refreshedUser =
                authRepository
                    .refreshUser(session.accessToken)
                    .toResult()
                    .getOrElse { return Result.failure(it) }

            val updatedSession = session.copyAndUpdateUser(refreshedUser)

            Result.success(updatedSession)
        }
    }

    /**
     * Copies this session with the given user, stores the copy as the current authenticated
     * session and returns it.
     */
    private suspend fun InternalAuthSession.copyAndUpdateUser(updatedUser: InternalLanviraUser): InternalAuthSession {
        val updatedSession = copy(user = updatedUser)
        updateAuthSession(updatedSession)
        return updatedSession
    }

    private suspend fun refreshSession(session: InternalAuthSession): Result<InternalAuthSession> {
        // Fails fast with NoNetworkException and leaves the state as it is; callers decide whether
        // to log out.
        if (networkStateManager.current.isConfirmedDisconnected) {
            return Result.failure(NoNetworkException)
        }

        // Custom-token sessions are never refreshed with their refresh token; a new token from
        // tokenProvider is used to log in again.
        if (session.loginMethod == LoginMethod.CustomAccessToken) {
            return reAuthenticateWithCustomAuth()
        }

        return refreshTokensWithLanvira(
            currentAccessToken = session.accessToken,
            currentRefreshToken = session.refreshToken,
            currentLoginMethod = session.loginMethod
        )
    }

    private suspend fun refreshSession(
        tokens: InternalAuthSessionTokens
    ): Result<InternalAuthSession> {
        // Same flow as the session overload, but fed by persisted tokens during restore, before
        // any session is in memory.
        if (networkStateManager.current.isConfirmedDisconnected) {
            return Result.failure(NoNetworkException)
        }

        if (tokens.loginMethod == LoginMethod.CustomAccessToken) {
            return reAuthenticateWithCustomAuth()
        }

        return refreshTokensWithLanvira(
            currentAccessToken = tokens.accessToken,
            currentRefreshToken = tokens.refreshToken,
            currentLoginMethod = tokens.loginMethod
        )
    }

    /**
     * The refresh service's response is handled like a login response, so a Clear action or
     * failure here also logs the user out.
     */
    private suspend fun refreshTokensWithLanvira(currentAccessToken: String, currentRefreshToken: String, currentLoginMethod: LoginMethod): Result<InternalAuthSession> {
        val refreshResult =
            authRefreshService.refreshSession(
                currentAccessToken,
                currentRefreshToken,
                currentLoginMethod
            )
                .toResult()

        return refreshResult.handleAuthResponse()
    }

    private suspend fun reAuthenticateWithCustomAuth(): Result<InternalAuthSession> {
        // The provider is asked each time a refresh is needed; an unset provider and a null token
        // both lead to logout.
        val customAuthAccessToken = tokenProvider?.invoke()

        if (customAuthAccessToken != null) {
            val loginType = LoginType.CustomAccessToken(customAuthAccessToken)
            return internalLogin(loginType)
        }

        lanviraLogger.debug("Custom access token from tokenProvider null. Logging user out.")
        logout()
        return Result.failure(
            AuthenticationException(
                "Custom access token from tokenProvider null. Logging user out."
            )
        )
    }
}
