/*
 * Checks what a Lanvira instance finds at start. A new install is unauthenticated, and a saved
 * session is restored by a later run made through TestApp.nextRun over copied files. When the
 * restore cannot reach the server or is refused by it, the state ends as AuthenticatedUnverified
 * or Unauthenticated. The network is switched through Robolectric's ConnectivityManager shadow
 * with TestApp.setOnline.
 */
package io.lanvira.auth

import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAndRestoreTest {
    private val app = TestApp()

    @After
    fun tearDown() = app.stop()

    @Test
    fun `a new app is unauthenticated and a saved session is restored by the next run`() {
        val lanvira = app.start()
        val userId = await {
            lanvira.auth.awaitInitializationComplete()
            assertTrue(lanvira.auth.isReady) // checked before anything else waits for the start
            assertEquals(AuthState.Unauthenticated, lanvira.auth.getAuthState())
            assertFalse(lanvira.auth.hasPersistedAuthCredentials())
            app.loginByEmail(lanvira).id
        }
        // Read outside await, after the login has finished: the state flow already holds an
        // authenticated value.
        assertTrue(lanvira.auth.authStateUpdates.value.isAuthenticated())

        // The next run's files are copied only now, after the login saved its tokens.
        val next = app.nextRun().start()
        await {
            assertTrue(next.auth.hasPersistedAuthCredentials())
            val state = next.auth.getAuthState()
            assertEquals(userId, (state as AuthState.Authenticated).user.id)
        }
    }

    @Test
    fun `offline at start keeps the tokens unverified until the network comes back`() {
        // The first run only logs in and saves tokens; the test then works with the next run.
        await { app.loginByEmail(app.start()) }
        val run = app.nextRun()
        // Switched off before start, so the restore runs with no network.
        run.setOnline(false)
        val lanvira = run.start()
        // The tokens are kept but not verified.
        assertTrue(await { lanvira.auth.getAuthState() } is AuthState.AuthenticatedUnverified)

        // The library follows the network itself: nothing here calls onNetworkRestored().
        run.setOnline(true)
        await {
            // Polls every 10 ms until the session is verified; await's 20-second timeout ends the
            // test if that never happens.
            while (!lanvira.auth.getAuthState().isAuthenticated()) delay(10)
        }
    }

    @Test
    fun `a 4xx on restore logs out while a 5xx keeps the tokens unverified`() {
        await { app.loginByEmail(app.start()) }
        val serverError = app.nextRun()
        // Set before start, so the restore's own sessions request gets the 503.
        app.server.failNext("sessions", 503)
        // Both later runs copy the first run's files; the 503 did not use up its refresh token.
        val kept = serverError.start()
        await {
            assertTrue(kept.auth.getAuthState() is AuthState.AuthenticatedUnverified)
            assertTrue(kept.auth.hasPersistedAuthCredentials())
        }

        val clientError = app.nextRun()
        // Forced 401 on restore, although the saved tokens would still be accepted.
        app.server.failNext("sessions", 401)
        val dropped = clientError.start()
        await {
            assertEquals(AuthState.Unauthenticated, dropped.auth.getAuthState())
            assertFalse(dropped.auth.hasPersistedAuthCredentials())
        }
    }
}
