/*
 * Drives custom auth end to end against the test app's server. A token provider supplies the
 * custom token, each login goes to custom_jwt_account/authenticate, and request counts on the
 * server show which calls were made.
 */
package io.lanvira.auth

import io.lanvira.auth.customAuth.CustomAuthException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class CustomAuthTest {
    private val app = TestApp()
    private val server = app.server

    @After
    fun tearDown() = app.stop()

    @Test
    fun `a custom access token from the provider logs in a custom auth user`() {
        val lanvira = app.start()
        lanvira.auth.customAuth.setTokenProvider { server.customToken("cust-1") }
        val user = await { lanvira.auth.customAuth.loginWithCustomAccessToken().getOrThrow() }
        assertEquals(listOf("cust-1"), user.linkedAccounts.map { (it as LinkedAccount.CustomAuth).customUserId })
        assertTrue(await { lanvira.auth.getAuthState() }.isAuthenticated())
    }

    @Test
    fun `an expired custom session logs in again through the provider`() {
        // Tokens are issued already expired; the automatic migration after each session update would renew them at once.
        val lanvira = app.start(disableAutomaticMigration = true)
        val provided = AtomicInteger()
        lanvira.auth.customAuth.setTokenProvider { provided.incrementAndGet(); server.customToken("cust-1") }
        // A negative TTL makes the server issue an access token that has already expired, so
        // getAccessToken must obtain a new session.
        server.accessTokenTtlSeconds = -10
        val (userId, token) = await {
            val user = lanvira.auth.customAuth.loginWithCustomAccessToken().getOrThrow()
            // Set back before getAccessToken, so the session gained by logging in again is fresh
            // and stays valid for the later call.
            server.accessTokenTtlSeconds = 3600
            user.id to user.getAccessToken().getOrThrow()
        }
        // The renewed session is the fresh one: asking again needs no other login.
        assertEquals(token, await { lanvira.auth.user!!.getAccessToken().getOrThrow() })
        assertEquals(userId, lanvira.auth.user!!.id)
        // There are two provider calls and two authenticate requests, for the first login and the
        // renewal, and no request to sessions: the expired session is replaced by a new custom
        // login, not refreshed.
        assertEquals(2, provided.get())
        assertEquals(2, server.requestCount("custom_jwt_account/authenticate"))
        assertEquals(0, server.requestCount("sessions"))
    }

    @Test
    fun `custom login without a token provider fails without a request`() {
        val lanvira = app.start()
        // setTokenProvider was never called, so there is no token to send.
        val result = await { lanvira.auth.customAuth.loginWithCustomAccessToken() }
        assertTrue(result.exceptionOrNull() is CustomAuthException)
        assertEquals(0, server.requestCount("custom_jwt_account/authenticate"))
    }
}
