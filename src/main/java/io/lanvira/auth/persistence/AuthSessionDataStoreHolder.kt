package io.lanvira.auth.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

/*
 * Wraps the auth session DataStore so that the dependency injection graph provides this holder type rather than a bare
 * DataStore type.
 */
internal data class AuthSessionDataStoreHolder(val dataStore: DataStore<Preferences>)
