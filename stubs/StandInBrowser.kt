// Stands in for: the browser (Custom Tab) showing the OAuth provider's page, and the app's redirect
// activity that receives the final redirect and passes it to OAuthDataManager. Runs under
// Robolectric: it picks up the ACTION_VIEW intent the library started from the application Context.
package io.lanvira.stubs

import android.app.Application
import android.content.Context
import android.content.Intent
import io.lanvira.auth.oAuth.OAuthDataManager
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import kotlin.concurrent.thread

/**
 * Visits the OAuth URL the library opened (a GET on the stand-in server, whose provider page answers
 * 302 to the app's redirect URL), then hands that redirect URL to
 * [OAuthDataManager.handleCustomTabResult] as the app's redirect activity would.
 */
class StandInBrowser(private val context: Context) {
    /**
     * Waits up to [timeoutMillis] for the library's ACTION_VIEW intent, completes the provider visit and
     * returns the redirect URL handed to the library. Blocks the calling thread.
     */
    fun completeOAuth(timeoutMillis: Long = 10_000): String {
        val intent = awaitViewIntent(timeoutMillis)
        val redirect = runCatching {
            val connection = URL(intent.dataString).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            try {
                check(connection.responseCode in 300..399) { "The provider page answered ${connection.responseCode}" }
                connection.getHeaderField("Location") ?: error("The provider page sent no Location")
            } finally {
                connection.disconnect()
            }
        }
        // A page that does not redirect ends like a closed tab: the waiting flow gets the failure.
        awaitWaitingFlow(timeoutMillis)
        OAuthDataManager.handleCustomTabResult(redirect)
        return redirect.getOrThrow()
    }

    /**
     * A real redirect comes back long after the tab opened; here the provider page answers at once,
     * so wait until the library waits for the result (OAuthDataManager drops a result nobody awaits).
     */
    private fun awaitWaitingFlow(timeoutMillis: Long) {
        val waiter = OAuthDataManager::class.java.getDeclaredField("customTabContinuation").apply { isAccessible = true }
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (waiter.get(OAuthDataManager) == null && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    private fun awaitViewIntent(timeoutMillis: Long): Intent {
        val deadline = System.currentTimeMillis() + timeoutMillis
        val application = shadowOf(context.applicationContext as Application)
        while (true) {
            application.nextStartedActivity?.let { if (it.action == Intent.ACTION_VIEW) return it }
            check(System.currentTimeMillis() < deadline) { "No ACTION_VIEW intent was started within $timeoutMillis ms" }
            Thread.sleep(10)
        }
    }

    /** Runs [completeOAuth] on a background thread, so it can finish while login() or link() suspends the caller. */
    fun completeOAuthInBackground(timeoutMillis: Long = 10_000): Future<String> =
        CompletableFuture<String>().also { future ->
            thread(isDaemon = true, name = "stand-in-browser") {
                runCatching { completeOAuth(timeoutMillis) }.fold(future::complete, future::completeExceptionally)
            }
        }
}
