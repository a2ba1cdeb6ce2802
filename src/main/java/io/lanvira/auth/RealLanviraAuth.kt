/*
 * Exposes the public auth surface by forwarding calls to InternalAuthManager and
 * InternalAuthStateRepository, and by holding the per-method login handlers that injection passes
 * in. The repository's internal state flow is mapped to the public AuthState and shared eagerly on
 * a main-thread scope, so authStateUpdates always has a value, starting at NotReady. The
 * synchronous getters read the repository's current state directly, while getAuthState first waits
 * for the manager to finish initializing. Logout clears the analytics id, then the session, then
 * the stored MFA token, in that order.
 */
package io.lanvira.auth

import io.lanvira.analytics.ClientAnalyticsIdRepository
import io.lanvira.auth.customAuth.LoginWithCustomAuth
import io.lanvira.auth.email.LoginWithEmail
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.internal.InternalAuthState
import io.lanvira.auth.internal.InternalAuthStateRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.auth.oAuth.LoginWithOAuth
import io.lanvira.auth.passkey.LoginWithPasskey
import io.lanvira.auth.siwe.LoginWithSiwe
import io.lanvira.auth.siws.LoginWithSiws
import io.lanvira.auth.sms.LoginWithSms
import io.lanvira.logging.LanviraLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import me.tatarka.inject.annotations.Inject

/**
 * The real implementation of [LanviraAuth].
 *
 * Delegates to [InternalAuthManager] for auth operations rather than implementing them directly.
 */
@Inject
internal class RealLanviraAuth(
    private val internalAuthStateRepository: InternalAuthStateRepository,
    private val internalAuthManager: InternalAuthManager,
    private val clientAnalyticsIdRepository: ClientAnalyticsIdRepository,
    private val lanviraLogger: LanviraLogger,
    private val mfaTokenRepository: MfaTokenRepository,
    override val sms: LoginWithSms,
    override val email: LoginWithEmail,
    override val customAuth: LoginWithCustomAuth,
    override val siwe: LoginWithSiwe,
    override val siws: LoginWithSiws,
    override val oAuth: LoginWithOAuth,
    override val passkey: LoginWithPasskey,
) : LanviraAuth {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole scope, and
     * Main.immediate runs work without a redispatch when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * SharingStarted.Eagerly starts collecting at construction, so the value follows the
     * repository even with no subscribers; NotReady is held only until the first mapped state
     * arrives.
     */
    override val authStateUpdates = internalAuthStateRepository.internalAuthState
        .map { it.toAuthState() }
        .stateIn(scope, SharingStarted.Eagerly, AuthState.NotReady)

    /**
     * True for every state other than NotReady, including Unauthenticated.
     */
    override val isReady: Boolean
        get() = internalAuthStateRepository.currentAuthState !is InternalAuthState.NotReady

    /**
     * Only the Authenticated state yields the manager's user; AuthenticatedUnverified,
     * Unauthenticated and NotReady all give null.
     */
    override val user: LanviraUser?
        get() = when (internalAuthStateRepository.currentAuthState) {
            is InternalAuthState.Authenticated -> internalAuthManager.lanviraUser
            else -> null
        }

    /**
     * The state is read only after the manager reports that initialization is complete, unlike the
     * isReady and user getters, which read it immediately.
     */
    override suspend fun getAuthState(): AuthState {
        internalAuthManager.awaitInitializationComplete()

        return internalAuthStateRepository.currentAuthState.toAuthState()
    }

    /**
     * A restore is attempted only while the current state's hasBeenDetermined() is false;
     * otherwise the event is logged and ignored.
     */
    override suspend fun onNetworkRestored() {
        if (internalAuthStateRepository.currentAuthState.hasBeenDetermined()) {
            lanviraLogger.debug("Received network restored event, but auth state has already been determined. No op.")
            return
        }
        internalAuthManager.restorePriorSessionIfNeeded()
    }

    override suspend fun hasPersistedAuthCredentials(): Boolean = internalAuthManager.hasPersistedAuthCredentials()

    override suspend fun logout() {
        clientAnalyticsIdRepository.clearClientAnalyticsId()
        internalAuthManager.logout()
        mfaTokenRepository.deleteMfaToken()
    }

    override suspend fun awaitInitializationComplete() {
        internalAuthManager.awaitInitializationComplete()
    }

    override suspend fun refreshSessionIfNeeded(): Result<InternalAuthSession> = internalAuthManager.refreshSessionIfNeeded()

    override suspend fun <T> ensureAuthenticated(
        onAuthenticated: suspend (InternalAuthSession?) -> Result<T>,
    ): Result<T> = internalAuthManager.ensureAuthenticated(onAuthenticated)

    /**
     * Converts [InternalAuthState] to [AuthState].
     *
     * @receiver The internal auth state to convert.
     * @return The corresponding [AuthState].
     */
    private fun InternalAuthState.toAuthState(): AuthState = when (this) {
        InternalAuthState.NotReady -> AuthState.NotReady
        // The unverified state carries Unit rather than a user.
        InternalAuthState.AuthenticatedUnverified -> AuthState.AuthenticatedUnverified(Unit)
        is InternalAuthState.Authenticated -> AuthState.Authenticated(user = internalAuthManager.lanviraUser)
        InternalAuthState.Unauthenticated -> AuthState.Unauthenticated
    }
}
