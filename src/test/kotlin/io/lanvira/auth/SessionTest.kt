/*
 * Checks session handling of lanvira.auth and LanviraUser: token reuse and logout, the user view
 * and its equality, how each session_update_action of a refresh answer is applied, when an expired
 * access token is refreshed, and that parallel refreshes share one request. Several tests make the
 * server issue expired tokens through accessTokenTtlSeconds and then count `sessions` requests to
 * see how many refreshes the library made. nextRun starts a second Lanvira over a copy of the
 * saved files, which shows what was persisted.
 */
package io.lanvira.auth

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = TestApp()

    @After
    fun tearDown() = app.stop()

    /**
     * Reads the claims segment of a JWT-shaped token (the second of its dot-separated parts)
     * without checking the signature, e.g. for `sub` or `exp`.
     */
    private fun claims(jwt: String) =
        Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(jwt.split('.')[1]))).jsonObject

    /**
     * `exp` is in seconds since the epoch, matching now() below.
     */
    private fun expiresAt(jwt: String) = claims(jwt).getValue("exp").jsonPrimitive.long

    private fun now() = System.currentTimeMillis() / 1000

    @Test
    fun `session calls serve the logged-in user and logout ends the session`() {
        val lanvira = app.start()
        await {
            val user = app.loginByEmail(lanvira)
            // The login's token is still valid, so the two calls below must hand back this same
            // token rather than refresh it.
            val token = user.getAccessToken().getOrThrow()!!
            assertEquals(token, lanvira.auth.refreshSessionIfNeeded().getOrThrow()!!.accessToken)
            // ensureAuthenticated passes the current session to the block and returns the block's
            // own result.
            assertEquals(token, lanvira.auth.ensureAuthenticated { Result.success(it!!.accessToken) }.getOrThrow())

            // The wallet is added on the server only; it shows up locally just after refresh()
            // loads the user again.
            app.server.seedLegacyEmbeddedWallet(user.id)
            user.refresh().getOrThrow()
            assertEquals(1, user.linkedAccounts.filterIsInstance<LinkedAccount.EmbeddedEthereumWalletAccount>().size)

            lanvira.auth.logout()
            assertEquals(AuthState.Unauthenticated, lanvira.auth.getAuthState())
            assertNull(lanvira.auth.user)
            assertFalse(lanvira.auth.hasPersistedAuthCredentials())
            // A user object kept from before logout can no longer get a token.
            assertTrue(user.getAccessToken().isFailure)
        }
    }

    @Test
    fun `the user view shows the session's user and compares by content`() {
        val lanvira = app.start()
        val user = await {
            val user = app.loginByEmail(lanvira)
            // generateSecret must come before submit, which takes a code computed by the server
            // from that secret; submit returns the updated user.
            val secret = user.mfa.totp.enroll.generateSecret().getOrThrow().secret
            user.mfa.totp.enroll.submit(app.server.totpCode(secret)).getOrThrow()
        }
        assertTrue(user.id.isNotEmpty() && app.server.user(user.id) != null)
        assertEquals(listOf(LinkedAccount.EmailAccount("ada@example.com")), user.linkedAccounts)
        assertTrue(user.mfaMethods.single() is MfaMethod.Totp)
        assertEquals(user.id, claims(user.identityToken!!).getValue("sub").jsonPrimitive.content)
        // toString must show the id, the email account and the TOTP method.
        assertTrue(user.toString().let { "ID: '${user.id}'" in it && "ada@example.com" in it && "TOTP" in it })

        // A separate Lanvira restored from the saved files; its user must equal the first one by
        // content, hash code included.
        val restored = app.nextRun().start()
        val other = await { (restored.auth.getAuthState() as AuthState.Authenticated).user }
        assertEquals(user, other)
        assertEquals(user.hashCode(), other.hashCode())
        await { restored.auth.logout() }
        // After logout the restored user view is emptied, with id "" and no identity token, so it
        // no longer equals the first user.
        assertNotEquals(user, other)
        assertEquals("", other.id)
        assertNull(other.identityToken)
    }

    @Test
    fun `a refresh answer sets, ignores or clears the session`() {
        app.server.accessTokenTtlSeconds = -60 // every access token is expired, so each use refreshes
        // Automatic migration is off so that the library does not refresh the expired token on its
        // own before the test's calls, which would change the sessions count.
        val lanvira = app.start(disableAutomaticMigration = true)
        val userId = await {
            val user = app.loginByEmail(lanvira)
            // "ignore" makes the server send null tokens and keep the refresh token usable.
            app.server.setNextSessionAction("ignore")
            // Even with the answer ignored, the call succeeds and the user stays authenticated.
            assertTrue(user.getAccessToken().isSuccess)
            assertEquals(user.id, (lanvira.auth.getAuthState() as AuthState.Authenticated).user.id)
            // An ignored answer is not reused: the same tokens are refreshed again, now with "set".
            assertTrue(user.getAccessToken().isSuccess)
            // Two requests: the first got "ignore" and the second the default "set", because the
            // server resets the chosen action after one answer.
            assertEquals(2, app.server.requestCount("sessions"))
            user.id
        }
        // "set" saved the rotated tokens: the next run restores the session with them.
        val next = app.nextRun().start(disableAutomaticMigration = true)
        assertEquals(userId, await { (next.auth.getAuthState() as AuthState.Authenticated).user.id })

        await {
            // An unknown action word is handled like "clear". Each round logs in again, because
            // the round before ended the session.
            for (action in listOf("clear", "unknown")) {
                val user = app.loginByEmail(lanvira)
                app.server.setNextSessionAction(action)
                // The action name is the assertion message, so a failure shows which round broke.
                assertTrue(action, user.getAccessToken().exceptionOrNull() is SessionClearedException)
                assertEquals(AuthState.Unauthenticated, lanvira.auth.getAuthState())
                assertFalse(lanvira.auth.hasPersistedAuthCredentials())
            }
        }
    }

    @Test
    fun `an expired access token is refreshed before use, again after a failed refresh, and only then`() {
        app.server.accessTokenTtlSeconds = -60
        val lanvira = app.start(disableAutomaticMigration = true) // its refresh would come before ours
        await {
            val user = app.loginByEmail(lanvira)
            app.server.accessTokenTtlSeconds = 3600
            // The server counts this request before answering 503, so it is included in the count
            // of 2 below.
            app.server.failNext("sessions", 503)
            // A failed refresh fails this call only; the next call below must try again.
            assertTrue(user.getAccessToken().isFailure)
            val token = user.getAccessToken().getOrThrow()!!
            // The new token expires in the future.
            assertTrue(expiresAt(token) > now())
            assertEquals(2, app.server.requestCount("sessions"))
            assertEquals(token, user.getAccessToken().getOrThrow())
            // Still 2: the third call reuses the valid token without a new refresh.
            assertEquals(2, app.server.requestCount("sessions"))
        }
    }

    @Test
    fun `concurrent refreshes of one token pair share one request`() {
        app.server.accessTokenTtlSeconds = -60
        val lanvira = app.start(disableAutomaticMigration = true) // its refresh would come before ours
        await {
            val user = app.loginByEmail(lanvira)
            app.server.accessTokenTtlSeconds = 3600
            // A second request with the same refresh token would be rejected and log the user out.
            val tokens = (1..5).map { async { user.getAccessToken().getOrThrow() } }.awaitAll()
            // All five callers must get the very same token from the one shared refresh.
            assertEquals(1, tokens.toSet().size)
            assertEquals(1, app.server.requestCount("sessions"))
            assertTrue(lanvira.auth.getAuthState().isAuthenticated())
        }
    }
}
