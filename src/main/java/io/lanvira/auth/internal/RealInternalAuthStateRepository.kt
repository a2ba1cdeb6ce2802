/*
 * Keeps the current auth state in a StateFlow and mirrors session changes into
 * AuthSessionDataStore. Each update writes to storage first, saving the session for Authenticated
 * and clearing it for Unauthenticated, and only then publishes the new state. Persisted tokens are
 * read on demand with a one-shot read.
 */
package io.lanvira.auth.internal

import io.lanvira.auth.persistence.AuthSessionDataStore
import io.lanvira.auth.persistence.InternalAuthSessionTokens
import io.lanvira.di.KmpAppScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import me.tatarka.inject.annotations.Inject

@KmpAppScope
@Inject
internal class RealInternalAuthStateRepository(
    private val authSessionDataStore: AuthSessionDataStore,
) : MutableInternalAuthStateRepository {

    /**
     * Stays NotReady until updateInternalAuthState is first called.
     */
    private val _internalAuthState: MutableStateFlow<InternalAuthState> = MutableStateFlow(InternalAuthState.NotReady)
    override val internalAuthState: StateFlow<InternalAuthState> = _internalAuthState.asStateFlow()

    override val currentAuthState: InternalAuthState
        get() = internalAuthState.value

    /**
     * Returns the store flow's first emission, or null if the flow completes without emitting.
     */
    override suspend fun loadPersistedSessionTokens(): InternalAuthSessionTokens? =
        authSessionDataStore.internalAuthSessionTokens.firstOrNull()

    override suspend fun updateInternalAuthState(internalAuthState: InternalAuthState) {
        when (internalAuthState) {
            // These two states leave storage unchanged.
            InternalAuthState.NotReady -> {}
            InternalAuthState.AuthenticatedUnverified -> {}
            is InternalAuthState.Authenticated -> authSessionDataStore.saveAuthSession(internalAuthState.session)
            InternalAuthState.Unauthenticated -> authSessionDataStore.clearAuthSession()
        }
        // Runs only after the storage write returns, so a throwing save or clear leaves the old
        // state published.
        _internalAuthState.update { internalAuthState }
    }
}
