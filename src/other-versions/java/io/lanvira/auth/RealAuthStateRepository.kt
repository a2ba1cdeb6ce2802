/*
 * Keeps the current auth state in a flow that starts as NotReady and writes each update to the
 * session store. An update saves or clears storage before it is published, so collectors see a new
 * state only after its session is stored or removed.
 */
package io.lanvira.auth

import io.lanvira.auth.internal.InternalAuthState
import io.lanvira.auth.persistence.AuthSessionDataStore
import io.lanvira.auth.persistence.InternalAuthSessionTokens
import io.lanvira.di.KmpAppScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import me.tatarka.inject.annotations.Inject

@KmpAppScope
@Inject
public class RealAuthStateRepository(
    private val authSessionDataStore: AuthSessionDataStore
) : InternalAuthStateRepository {
    private val _internalAuthState = MutableStateFlow<InternalAuthState>(InternalAuthState.NotReady)

    override val internalAuthState: StateFlow<InternalAuthState> =
        _internalAuthState.asStateFlow()

    /**
     * Returns the first emitted tokens, or null if the stored flow ends without emitting.
     */
    override suspend fun loadPersistedSessionTokens(): InternalAuthSessionTokens? {
        return authSessionDataStore.internalAuthSessionTokens.firstOrNull()
    }

    override suspend fun updateInternalAuthState(internalAuthState: InternalAuthState) {
        when (internalAuthState) {
            // NotReady leaves storage untouched but is still published below.
            InternalAuthState.NotReady -> Unit

            is InternalAuthState.Authenticated -> {
                authSessionDataStore.saveAuthSession(internalAuthState.session)
            }

            InternalAuthState.Unauthenticated -> {
                authSessionDataStore.clearAuthSession()
            }
        }
        _internalAuthState.value = internalAuthState
    }
}
