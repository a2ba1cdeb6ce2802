/*
 * Supplies the auth session store to the dependency injection graph by building a Preferences
 * DataStore file under the app's files directory and wrapping it in AuthSessionDataStoreHolder.
 */
package io.lanvira.auth.persistence

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import io.lanvira.di.KmpAppScope
import me.tatarka.inject.annotations.Provides

/** [me.tatarka.inject.annotations.Component] bindings for datastore implementations to be included in Lanvira. */
internal interface DataStoreBindings {

    /** Provides a [Preferences] DataStore singleton. */
    @Provides
    @KmpAppScope
    fun providePreferencesDataStore(context: Context): AuthSessionDataStoreHolder {
        // A corrupt file is replaced with empty preferences, so reading it yields no saved session
        // rather than an error; the path is computed in a lambda that the DataStore calls itself.
        return AuthSessionDataStoreHolder(
            createDataStoreWithPath(
                corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
                producePath = { context.filesDir.resolve(dataStoreFileName).absolutePath },
            )
        )
    }
}
