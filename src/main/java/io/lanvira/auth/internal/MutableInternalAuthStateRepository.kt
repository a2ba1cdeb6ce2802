/*
 * Extends InternalAuthStateRepository with a suspending update that takes a full
 * InternalAuthState, and a suspending load of persisted session tokens that may return null.
 */
package io.lanvira.auth.internal

import io.lanvira.auth.persistence.InternalAuthSessionTokens

internal interface MutableInternalAuthStateRepository : InternalAuthStateRepository {
    suspend fun updateInternalAuthState(
        internalAuthState: InternalAuthState
    )

    suspend fun loadPersistedSessionTokens(): InternalAuthSessionTokens?
}
