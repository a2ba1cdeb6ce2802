/*
 * Stores one serialized auth session as a string under a single Preferences key and reads it back
 * as a flow. Save and clear both edit that key, so each change re-emits through
 * internalAuthSessionTokens to its collectors.
 */
package io.lanvira.auth.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.session.internal.InternalAuthSessionSerializer
import io.lanvira.di.KmpAppScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import me.tatarka.inject.annotations.Inject

@KmpAppScope
@Inject
internal class RealAuthSessionDataStore(
    authSessionDataStoreHolder: AuthSessionDataStoreHolder,
    private val authSessionSerializer: InternalAuthSessionSerializer,
) : AuthSessionDataStore {
    private val dataStore: DataStore<Preferences> = authSessionDataStoreHolder.dataStore

    /**
     * Shared by the flow, save and clear; renaming it leaves previously stored sessions unread.
     */
    private val authSessionInfo = stringPreferencesKey(name = "auth_session_info")

    override val internalAuthSessionTokens: Flow<InternalAuthSessionTokens?> =
        authSessionDataStoreHolder.dataStore.data
            .map { it[authSessionInfo] }
            .map { data ->
                data?.let {
                    // Runs only when the key holds a string; an absent key passes null straight
                    // through.
                    authSessionSerializer.deserializeOrNull(it)
                }
            }

    override suspend fun saveAuthSession(session: InternalAuthSession) {
        dataStore.edit { prefs ->
            prefs[authSessionInfo] = authSessionSerializer.serialize(session)
        }
    }

    override suspend fun clearAuthSession() {
        // Removing the key makes the flow emit null.
        dataStore.edit { prefs ->
            prefs.remove(authSessionInfo)
        }
    }
}
