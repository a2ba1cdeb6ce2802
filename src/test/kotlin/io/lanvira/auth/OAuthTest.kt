/*
 * Drives the OAuth flows of lanvira.auth.oAuth against the server of TestApp. Each test first
 * fixes which provider account the server's authorize step hands out, then runs login or link
 * while a background helper plays the browser, and checks the user's linked accounts as short
 * strings. withBrowser is the successful path, where StandInBrowser completes the provider page.
 * loginFailingWith is the refused path: it feeds a chosen redirect URL straight into
 * OAuthDataManager.handleCustomTabResult, and the server's request counts then show at which step
 * the flow stopped.
 */
package io.lanvira.auth

import android.app.Application
import android.content.Intent
import io.lanvira.auth.LinkedAccount.DiscordOAuthAccount
import io.lanvira.auth.LinkedAccount.GoogleOAuthAccount
import io.lanvira.auth.LinkedAccount.TwitterOAuthAccount
import io.lanvira.auth.oAuth.OAuthDataManager
import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.stubs.StandInBrowser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class OAuthTest {
    /**
     * JUnit creates a new instance of the class for each test method, so every test gets its own
     * started server, Lanvira instance and saved files; tearDown stops that server.
     */
    private val app = TestApp()
    private val server = app.server
    private val lanvira = app.start()

    @After
    fun tearDown() = app.stop()

    /**
     * Turns each linked account into one "provider subject name" string, so whole lists can be
     * compared in order. Google shows the email, while Twitter and Discord show the username, e.g.
     * subject "t-1" with username "ada_x" gives "twitter t-1 ada_x". Other account types fall back
     * to toString.
     */
    private fun LanviraUser.accounts() = linkedAccounts.map {
        when (it) {
            is GoogleOAuthAccount -> "google ${it.subject} ${it.email}"
            is TwitterOAuthAccount -> "twitter ${it.subject} ${it.username}"
            is DiscordOAuthAccount -> "discord ${it.subject} ${it.username}"
            else -> it.toString()
        }
    }

    /** Runs a login or link while the stand-in browser completes the provider's page. */
    private fun withBrowser(call: suspend () -> Result<LanviraUser>): List<String> {
        // Started before the call because login and link suspend until the provider page has been
        // completed and the redirect comes back.
        val browser = StandInBrowser(app.context).completeOAuthInBackground()
        val user = await { call() }.getOrThrow()
        // Waits at most 10 seconds for the browser helper to end, so a helper that failed or hung
        // fails the test even when the call itself succeeded.
        browser.get(10, TimeUnit.SECONDS)
        return user.accounts()
    }

    /** Runs a login while the app's redirect activity hands [redirect] back, and returns the failure. */
    private fun loginFailingWith(redirect: String): Throwable? {
        // Robolectric records the activities the library starts; nextStartedActivity hands out and
        // removes the next one.
        val application = shadowOf(app.context as Application)
        // Ends both loops of the helper thread once the login has returned, including the first
        // loop if no browser was ever opened.
        val done = AtomicBoolean()
        val redirectActivity = thread {
            // Polls every 10 ms until the library opens the authorize page with an ACTION_VIEW
            // intent. Other started activities are consumed and skipped, so the redirect is not
            // delivered before the flow waits for it.
            while (!done.get() && application.nextStartedActivity?.action != Intent.ACTION_VIEW) Thread.sleep(10)
            // Repeated until the waiting flow took it; later results find no waiter and are dropped.
            while (!done.get()) {
                // Delivered as a successful custom tab result, exactly as the redirect string is
                // given, without a real browser or authorize step.
                OAuthDataManager.handleCustomTabResult(Result.success(redirect))
                Thread.sleep(20)
            }
        }
        // The bare scheme "lanviratest" is accepted here, as in the successful test.
        val result = await { lanvira.auth.oAuth.login(OAuthProvider.Google, "lanviratest") }
        done.set(true)
        // Joined so that no helper thread from this call can deliver its redirect into the next
        // call of loginFailingWith.
        redirectActivity.join()
        // Null when the login succeeded, which fails the caller's `is AuthenticationException`
        // check.
        return result.exceptionOrNull()
    }

    @Test
    fun `OAuth logs in with Google, links Twitter and Discord and unlinks all three`() {
        val oAuth = lanvira.auth.oAuth
        // Each provider gets a fixed identity, so the subjects and names below are known in
        // advance. Without this the server would invent a random account at the authorize step.
        server.setOAuthAccount("google", "g-1", "ada@gmail.com")
        server.setOAuthAccount("twitter", "t-1", "ada@x.example", "ada_x")
        server.setOAuthAccount("discord", "d-1", "ada@d.example", "ada_d")
        // Expected strings in the format of accounts(); Twitter and Discord are shown by username,
        // so their emails do not appear.
        val google = "google g-1 ada@gmail.com"
        val twitter = "twitter t-1 ada_x"
        val discord = "discord d-1 ada_d"

        assertEquals(listOf(google), withBrowser { oAuth.login(OAuthProvider.Google, "lanviratest") })
        // Link is given a full redirect URL here and a bare scheme elsewhere, and both forms must
        // succeed.
        assertEquals(listOf(google, twitter), withBrowser { oAuth.link(OAuthProvider.Twitter, "lanviratest://oauth") })
        // Each link returns the whole user, with the new account appended after the existing ones.
        assertEquals(listOf(google, twitter, discord), withBrowser { oAuth.link(OAuthProvider.Discord, "lanviratest") })
        await {
            // Every unlink returns the updated user, so the remaining list shrinks step by step in
            // its original order.
            assertEquals(listOf(google, discord), oAuth.unlink(OAuthProvider.Twitter, "t-1").getOrThrow().accounts())
            assertEquals(listOf(google), oAuth.unlink(OAuthProvider.Discord, "d-1").getOrThrow().accounts())
            // Removing the last account still succeeds and leaves a user with no linked accounts.
            assertEquals(emptyList<String>(), oAuth.unlink(OAuthProvider.Google, "g-1").getOrThrow().accounts())
        }
    }

    @Test
    fun `OAuth refuses an empty URL scheme, a redirect without a code and one with another state`() {
        // An empty scheme must fail before any work is done: the server sees no oauth/init and no
        // browser is started.
        val empty = await { lanvira.auth.oAuth.login(OAuthProvider.Google, "") }
        assertTrue(empty.exceptionOrNull() is AuthenticationException)
        assertEquals(0, server.requestCount("oauth/init"))
        assertNull(shadowOf(app.context as Application).nextStartedActivity)

        // A redirect with a state but no authorization code.
        assertTrue(loginFailingWith("lanviratest://?lanvira_oauth_state=x") is AuthenticationException)
        // A redirect with a code, but with a state other than the one the library generated for
        // this login.
        assertTrue(loginFailingWith("lanviratest://?lanvira_oauth_code=c&lanvira_oauth_state=another") is AuthenticationException)
        // Both refused logins still reached oauth/init, one request each, so the refusal happens
        // after the redirect comes back.
        assertEquals(2, server.requestCount("oauth/init"))
        // No authorization code was ever sent for exchange.
        assertEquals(0, server.requestCount("oauth/authenticate"))
        assertEquals(AuthState.Unauthenticated, await { lanvira.auth.getAuthState() })
    }
}
