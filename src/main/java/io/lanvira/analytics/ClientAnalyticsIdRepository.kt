package io.lanvira.analytics

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import io.lanvira.auth.persistence.AuthSessionDataStoreHolder
import me.tatarka.inject.annotations.Inject

/** The client analytics id is kept in the auth data store, next to the session. */
@Inject
internal class ClientAnalyticsIdRepository(
    authSessionDataStoreHolder: AuthSessionDataStoreHolder,
) {
    private val dataStore = authSessionDataStoreHolder.dataStore
    private val clientAnalyticsIdKey = stringPreferencesKey("clientAnalyticsId")

    /** Removes the stored client analytics id, so a later session gets a new one. */
    suspend fun clearClientAnalyticsId() {
        dataStore.edit { prefs ->
            prefs.remove(clientAnalyticsIdKey)
        }
    }
}
