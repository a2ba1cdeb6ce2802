package io.lanvira.auth.persistence

import io.lanvira.auth.internal.InternalAuthSession
import kotlinx.coroutines.flow.Flow

/**
 * Sessions are saved in API response form but observed as InternalAuthSessionTokens, so readers
 * get the tokens rather than the raw session.
 */
internal interface AuthSessionDataStore {
    /** A [Flow] that emits updates when the authentication session tokens change. */
    val internalAuthSessionTokens: Flow<InternalAuthSessionTokens?>

    /**
     * Saves an authentication session to the data store.
     *
     * @param session The session to save (represents the API response format).
     */
    suspend fun saveAuthSession(session: InternalAuthSession)

    /** Removes all authentication session data from the data store. */
    suspend fun clearAuthSession()
}
