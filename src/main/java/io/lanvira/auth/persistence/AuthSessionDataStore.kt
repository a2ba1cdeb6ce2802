package io.lanvira.auth.persistence

import io.lanvira.auth.internal.InternalAuthSession
import kotlinx.coroutines.flow.Flow
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import okio.Path.Companion.toPath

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

/** File name of the auth session data store. */
internal const val dataStoreFileName = "auth-session.preferences_pb"

/**
 * Creates a new data store using the provided corruption handler and path provider.
 *
 * @param corruptionHandler The corruption handler for the data store.
 * @param producePath A function that produces the file path for the data store. This lambda should return the full
 *   absolute path to the data store file.
 * @return A [DataStore] instance configured with the provided parameters.
 */
internal fun createDataStoreWithPath(
    corruptionHandler: ReplaceFileCorruptionHandler<Preferences>,
    producePath: () -> String,
): DataStore<Preferences> {
    // produceFile is passed as a lambda, not evaluated here, so producePath runs only when the
    // DataStore first needs its file. The string is converted to an Okio Path because this factory
    // takes Okio paths.
    return PreferenceDataStoreFactory.createWithPath(
        corruptionHandler = corruptionHandler,
        produceFile = { producePath().toPath() },
    )
}
