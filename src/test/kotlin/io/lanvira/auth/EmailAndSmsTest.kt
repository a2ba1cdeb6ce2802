/*
 * Checks passwordless email and SMS codes against the test server, which records each code it
 * sends so lastCode can read it back. Each flow links a second contact to a logged-in user and
 * replaces it. It then logs out, logs in again with that contact to get the same user id, and
 * unlinks it. Linked accounts are listed in the order they were added.
 */
package io.lanvira.auth

import io.lanvira.auth.LinkedAccount.EmailAccount
import io.lanvira.auth.LinkedAccount.PhoneAccount
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmailAndSmsTest {
    private val app = TestApp()
    private val server = app.server

    @After
    fun tearDown() = app.stop()

    /**
     * Sends a code to phone and logs in with the code the server recorded for it, failing the test
     * on any error.
     */
    private suspend fun loginBySms(lanvira: Lanvira, phone: String): LanviraUser {
        lanvira.auth.sms.sendCode(phone).getOrThrow()
        return lanvira.auth.sms.loginWithCode(server.lastCode(phone)!!, phone).getOrThrow()
    }

    @Test
    fun `email codes link, update, log in and unlink an address`() {
        val lanvira = app.start()
        val email = lanvira.auth.email
        await {
            val userId = loginBySms(lanvira, PHONE).id
            email.sendCode("ada@example.com").getOrThrow()
            // No address given: the one the code was sent to is used.
            val linked = email.linkWithCode(server.lastCode("ada@example.com")!!).getOrThrow()
            assertEquals(listOf(PhoneAccount(PHONE), EmailAccount("ada@example.com")), linked.linkedAccounts)

            email.sendCode("ada@new.example").getOrThrow()
            // updateWithCode replaces the linked email where it stands: the phone account keeps
            // its position and the old address is gone.
            email.updateWithCode(server.lastCode("ada@new.example")!!, "ada@new.example").getOrThrow()
            assertEquals(listOf(PhoneAccount(PHONE), EmailAccount("ada@new.example")), lanvira.auth.user!!.linkedAccounts)

            lanvira.auth.logout()
            email.sendCode("ada@new.example").getOrThrow()
            val user = email.loginWithCode(server.lastCode("ada@new.example")!!).getOrThrow()
            assertEquals(userId, user.id)
            // The session now comes from the email login; unlinking that email leaves only the
            // phone account on the same user.
            assertEquals(listOf(PhoneAccount(PHONE)), email.unlink("ada@new.example").getOrThrow().linkedAccounts)
        }
    }

    @Test
    fun `SMS codes link, update, log in and unlink a phone number`() {
        val lanvira = app.start()
        val sms = lanvira.auth.sms
        await {
            val userId = app.loginByEmail(lanvira).id
            sms.sendCode(PHONE).getOrThrow()
            val linked = sms.linkWithCode(server.lastCode(PHONE)!!, PHONE).getOrThrow()
            assertEquals(listOf(EmailAccount("ada@example.com"), PhoneAccount(PHONE)), linked.linkedAccounts)

            sms.sendCode("+15550002222").getOrThrow()
            sms.updateWithCode(server.lastCode("+15550002222")!!, "+15550002222").getOrThrow()
            assertEquals(listOf(EmailAccount("ada@example.com"), PhoneAccount("+15550002222")), lanvira.auth.user!!.linkedAccounts)

            lanvira.auth.logout()
            sms.sendCode("+15550002222").getOrThrow()
            // No number given: the one the code was sent to is used.
            assertEquals(userId, sms.loginWithCode(server.lastCode("+15550002222")!!).getOrThrow().id)
            assertEquals(listOf(EmailAccount("ada@example.com")), sms.unlink("+15550002222").getOrThrow().linkedAccounts)
        }
    }

    @Test
    fun `a code login needs an address and the right code, and an update needs an address to replace`() {
        val lanvira = app.start()
        await {
            // No sendCode has been made yet, so neither login has an address or number to go with
            // the code, and each fails on the client.
            assertTrue(lanvira.auth.email.loginWithCode("123456").exceptionOrNull() is AuthenticationException)
            assertTrue(lanvira.auth.sms.loginWithCode("123456").exceptionOrNull() is AuthenticationException)
            // The sum is zero, so neither authenticate endpoint was reached.
            assertEquals(0, server.requestCount("passwordless/authenticate") + server.requestCount("passwordless_sms/authenticate"))

            lanvira.auth.email.sendCode("ada@example.com").getOrThrow()
            // A wrong code fails the login and leaves no session, either in memory or persisted.
            assertTrue(lanvira.auth.email.loginWithCode("bad-code").isFailure)
            assertEquals(AuthState.Unauthenticated, lanvira.auth.getAuthState())
            assertFalse(lanvira.auth.hasPersistedAuthCredentials())

            // An email-only user has no phone number to replace.
            app.loginByEmail(lanvira)
            lanvira.auth.sms.sendCode(PHONE).getOrThrow()
            // Fails on the client: the request count for the update endpoint stays zero and the
            // linked accounts are unchanged.
            assertTrue(lanvira.auth.sms.updateWithCode(server.lastCode(PHONE)!!, PHONE).isFailure)
            assertEquals(0, server.requestCount("passwordless_sms/update"))
            assertEquals(listOf(EmailAccount("ada@example.com")), lanvira.auth.user!!.linkedAccounts)
        }
    }

    private companion object {
        /**
         * Number used by the SMS login helper and as the first phone in every test.
         */
        const val PHONE = "+15550001111"
    }
}
