/*
 * Extends AuthStateRepository with internal operations that replace the internal auth state and
 * load any persisted session tokens.
 */
package io.lanvira.auth

import io.lanvira.auth.internal.InternalAuthState
import io.lanvira.auth.persistence.InternalAuthSessionTokens

internal interface InternalAuthStateRepository : AuthStateRepository {
    suspend fun updateInternalAuthState(internalAuthState: InternalAuthState)

    suspend fun loadPersistedSessionTokens(): InternalAuthSessionTokens?
}
