/*
 * Keeps one MFA token string in the auth session's Preferences DataStore under a single key.
 * Saving overwrites it, and reading returns the current value or null. Deleting removes it, then
 * asks the WebView handler to clear MFA for the signed-in user.
 */
package io.lanvira.auth.mfa.storage

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.persistence.AuthSessionDataStoreHolder
import io.lanvira.di.KmpAppScope
import io.lanvira.wallet.webview.ClearMfaRequestData
import io.lanvira.wallet.webview.WebViewHandler
import kotlinx.coroutines.flow.first
import me.tatarka.inject.annotations.Inject

@Inject
@KmpAppScope
internal class RealMfaTokenRepository(
    authSessionDataStoreHolder: AuthSessionDataStoreHolder,
    private val lazyWebViewHandler: Lazy<WebViewHandler>,
    private val lazyInternalAuthManager: Lazy<InternalAuthManager>,
) : MfaTokenRepository {
    private val dataStore: DataStore<Preferences> = authSessionDataStoreHolder.dataStore
    /**
     * The key name is persisted on the device, so renaming it would orphan tokens that were
     * already saved.
     */
    private val mfaTokenKey = stringPreferencesKey("mfaTokenV1")

    override suspend fun saveMfaToken(mfaToken: String) {
        dataStore.edit { prefs ->
            prefs[mfaTokenKey] = mfaToken
        }
    }

    override suspend fun retrieveMfaToken(): String? {
        // first() takes one snapshot of the data flow instead of watching for later changes.
        val preferences = dataStore.data.first()
        return preferences[mfaTokenKey]
    }

    override suspend fun deleteMfaToken() {
        dataStore.edit { prefs ->
            prefs.remove(mfaTokenKey)
        }
        // This runs only after the local token is removed, so a WebView failure never leaves the
        // token stored.
        try {
            val authManager = lazyInternalAuthManager.value
            val webViewHandler = lazyWebViewHandler.value
            // With no authenticated session, the user id is null and the WebView clear is skipped.
            val userId = authManager.authenticatedOrDefault(
                onAuthenticated = { session -> session.user.id },
                defaultValue = { null },
            ) ?: return
            webViewHandler.clearMfa(
                data = ClearMfaRequestData(
                    userId = userId,
                ),
            )
        } catch (e: Exception) {
            // Clearing MFA in the WebView is best-effort.
        }
    }
}
