package io.lanvira.auth.oAuth

import android.content.Context
import android.content.Intent
import android.net.Uri
import me.tatarka.inject.annotations.Inject

/**
 * Opens the OAuth URL in the user's browser. The app's redirect activity hands the redirect URL
 * back through [OAuthDataManager.handleCustomTabResult].
 */
@Inject
internal class RealOAuthHandler(private val context: Context) : OAuthHandler {
    override fun launchCustomTab(authUrl: String) {
        // The app Context is not an Activity, so the browser needs a task of its own.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
