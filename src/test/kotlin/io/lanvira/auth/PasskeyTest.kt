/*
 * Exercises lanvira.auth.passkey with TestApp's StandInPasskeyAuthenticator: one test walks
 * signup, login, linking a passkey to an email user and unlinking it, and the other checks that
 * failed calls leave the session as it was. Credential ids are read back from the authenticator,
 * so the assertions compare what the device holds with what the user reports.
 */
package io.lanvira.auth

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PasskeyTest {
    private val app = TestApp()
    /**
     * Relying party id passed to every passkey call; the authenticator's credentials are looked up
     * per relying party.
     */
    private val rp = "passkey.example.com"

    @After
    fun tearDown() = app.stop()

    /**
     * Only passkey accounts count, so the email account of the linked user does not appear in
     * these lists.
     */
    private fun LanviraUser.passkeyIds() = linkedAccounts.filterIsInstance<LinkedAccount.PasskeyAccount>().map { it.credentialId }

    @Test
    fun `passkey signup, login, link to an email user and unlink`() {
        val lanvira = app.start()
        await {
            val signedUp = lanvira.auth.passkey.signup(rp, "Ada").getOrThrow()
            // single() also asserts that signup made exactly one credential on the device.
            val signupId = app.authenticator.credentialIds(rp).single()
            assertEquals(listOf(signupId), signedUp.passkeyIds())
            val passkeyUserId = signedUp.id

            lanvira.auth.logout()
            assertEquals(AuthState.Unauthenticated, lanvira.auth.getAuthState())
            // Logging in with the signup passkey must return the same user, not a new one.
            assertEquals(passkeyUserId, lanvira.auth.passkey.login(rp).getOrThrow().id)
            assertTrue(lanvira.auth.getAuthState().isAuthenticated())

            lanvira.auth.logout()
            val emailUserId = app.loginByEmail(lanvira).id
            assertNotEquals(passkeyUserId, emailUserId)
            val linked = lanvira.auth.passkey.link(rp).getOrThrow()
            // Link adds a second credential under the same relying party, and the last id is taken
            // as the one link made.
            val linkedId = app.authenticator.credentialIds(rp).last()
            assertEquals(emailUserId, linked.id)
            // Only the newly linked credential belongs to the email user; the signup credential
            // stays with the passkey user.
            assertEquals(listOf(linkedId), linked.passkeyIds())
            assertTrue(linked.linkedAccounts.contains(LinkedAccount.EmailAccount("ada@example.com")))

            val unlinked = lanvira.auth.passkey.unlink(linkedId).getOrThrow()
            assertEquals(emptyList<String>(), unlinked.passkeyIds())
        }
    }

    @Test
    fun `failed passkey calls leave the session as it was`() {
        val lanvira = app.start()
        await {
            // No passkey on the device: the authenticator fails and nothing is sent to log in.
            assertTrue(lanvira.auth.passkey.login(rp).isFailure)
            // No authenticate request at all, so a failure on the device never reaches the server.
            assertEquals(0, app.server.requestCount("passkeys/authenticate"))
            assertEquals(AuthState.Unauthenticated, lanvira.auth.getAuthState())

            // A 4xx from unlink is an error of that call, not a rejected session.
            val userId = app.loginByEmail(lanvira).id
            assertTrue(lanvira.auth.passkey.unlink("unknown-credential").isFailure)
            // The same user is still authenticated after the failed unlink.
            assertEquals(userId, (lanvira.auth.getAuthState() as AuthState.Authenticated).user.id)
            assertTrue(lanvira.auth.hasPersistedAuthCredentials())
        }
    }
}
