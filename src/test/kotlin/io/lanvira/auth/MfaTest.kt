/*
 * Exercises MFA enrollment, verification and unenrollment for TOTP, SMS and passkeys, and how an
 * MFA-protected call behaves with and without an MfaConfig. With a config, the call blocks and the
 * listener is told on the main looper. The call goes on when resumeBlockedActions is called: it
 * retries after a verify, fails with a given error, or fails once the config's timeout passes.
 * Without a config the call fails with MfaRequiredOrInvalidException, and the server's request
 * counts show it was never sent.
 */
package io.lanvira.auth

import android.os.Looper
import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.auth.mfa.MfaListener
import io.lanvira.auth.mfa.MfaRequiredOrInvalidException
import io.lanvira.network.LanviraApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

@RunWith(RobolectricTestRunner::class)
class MfaTest {
    private val app = TestApp()
    private val phone = "+15550100"
    private val rp = "mfa.example.com"

    @After
    fun tearDown() = app.stop()

    /** Logs in by email and enrolls TOTP; returns the user and the TOTP secret. */
    private suspend fun enrolledInTotp(lanvira: Lanvira): Pair<LanviraUser, String> {
        val user = app.loginByEmail(lanvira)
        // The server helper totpCode turns this secret into a valid current code.
        val secret = user.mfa.totp.enroll.generateSecret().getOrThrow().secret
        return user.mfa.totp.enroll.submit(app.server.totpCode(secret)).getOrThrow() to secret
    }

    /** Lets the listener of each prompt count itself; the test decides how the blocked calls resume. */
    private class Prompts : MfaListener {
        val users = mutableListOf<LanviraUser>()
        override fun onMfaRequired(user: LanviraUser) {
            assertSame(Looper.getMainLooper(), Looper.myLooper())
            users += user
        }
    }

    /** Resumes until [call] ends, since the blocked call only waits once the listener has returned. */
    private suspend fun <T> Lanvira.resumeUntilDone(call: Deferred<T>, error: Throwable? = null): T {
        while (!call.isCompleted) {
            // With error null a resumed call retries; with an error it fails with that exact
            // error.
            mfa.resumeBlockedActions(error)
            delay(20)
        }
        return call.await()
    }

    @Test
    fun `TOTP enrolls, verifies into a token that unenroll uses, and unenrolls`() {
        val lanvira = app.start()
        await {
            val (user, secret) = enrolledInTotp(lanvira)
            assertTrue(user.mfaMethods.single() is MfaMethod.Totp)
            user.mfa.totp.verify.submit(app.server.totpCode(secret)).getOrThrow()
            // Read before unenroll so that only clears caused by it are counted.
            val clearsBefore = app.server.mfaClearCount(user.id)
            val after = user.mfa.totp.unenroll().getOrThrow()
            assertEquals(emptyList<MfaMethod>(), after.mfaMethods)
            // Deleting the used token also clears MFA on the wallet side.
            assertTrue(app.server.mfaClearCount(user.id) > clearsBefore)
        }
    }

    @Test
    fun `SMS enrolls with the sent code, verifies and unenrolls`() {
        val lanvira = app.start()
        await {
            val user = app.loginByEmail(lanvira)
            user.mfa.sms.enroll.sendCode(phone).getOrThrow()
            // Enrolling needs both the code the server sent and the number it was sent to.
            val enrolled = user.mfa.sms.enroll.submit(app.server.lastCode(phone)!!, phone).getOrThrow()
            assertTrue(enrolled.mfaMethods.single() is MfaMethod.Sms)
            user.mfa.sms.verify.sendCode().getOrThrow()
            user.mfa.sms.verify.submit(app.server.lastCode(phone)!!).getOrThrow()
            assertEquals(emptyList<MfaMethod>(), user.mfa.sms.unenroll().getOrThrow().mfaMethods)
        }
    }

    @Test
    fun `a linked passkey enrolls in MFA, verifies and unenrolls, also for login`() {
        val lanvira = app.start()
        await {
            val user = app.loginByEmail(lanvira)
            lanvira.auth.passkey.link(rp).getOrThrow()
            val ids = app.authenticator.credentialIds(rp)
            val enrolled = user.mfa.passkeys.enroll.submit(ids).getOrThrow()
            assertTrue(enrolled.mfaMethods.single() is MfaMethod.Passkey)
            // Enrolling the passkey in MFA is also reflected on its linked account.
            assertTrue(enrolled.linkedAccounts.filterIsInstance<LinkedAccount.PasskeyAccount>().single().enrolledInMfa)
            user.mfa.passkeys.verify.submit(rp).getOrThrow()
            val after = user.mfa.passkeys.unenroll().getOrThrow()
            assertEquals(emptyList<MfaMethod>(), after.mfaMethods)
            // Unenrolling the passkey from MFA also removes the passkey linked account.
            assertTrue(after.linkedAccounts.none { it is LinkedAccount.PasskeyAccount })
        }
    }

    @Test
    fun `an MFA-protected call prompts the listener and retries with the token verified meanwhile`() {
        // lateinit because the listener refers to lanvira and secret, which exist only after start
        // and enrollment.
        lateinit var lanvira: Lanvira
        lateinit var secret: String
        val prompted = mutableListOf<String>()
        val listener = object : MfaListener {
            override fun onMfaRequired(user: LanviraUser) {
                assertSame(Looper.getMainLooper(), Looper.myLooper())
                prompted += user.id
                // Verifies and resumes from another coroutine so that onMfaRequired returns first;
                // a resume only reaches the blocked call once the listener has returned.
                CoroutineScope(Dispatchers.IO).launch {
                    user.mfa.totp.verify.submit(app.server.totpCode(secret)).getOrThrow()
                    lanvira.mfa.resumeBlockedActions()
                }
            }
        }
        lanvira = app.start(MfaConfig(listener, 10.seconds))
        await {
            val (user, totpSecret) = enrolledInTotp(lanvira)
            secret = totpSecret
            val after = user.mfa.totp.unenroll().getOrThrow()
            assertEquals(listOf(user.id), prompted)
            assertEquals(emptyList<MfaMethod>(), after.mfaMethods)
            // There is one unenroll request in all: the blocked first attempt never reached the
            // server, and the retry did.
            assertEquals(1, app.server.requestCount("mfa/totp/unenroll"))
        }
    }

    @Test
    fun `without a config the MFA error comes back as is, and a rejected code drops the stored token`() {
        val lanvira = app.start()
        await {
            val (user, secret) = enrolledInTotp(lanvira)
            // Without a config the shared MfaRequiredOrInvalidException instance is returned and
            // no request is sent.
            assertSame(MfaRequiredOrInvalidException, user.mfa.totp.unenroll().exceptionOrNull())
            assertEquals(0, app.server.requestCount("mfa/totp/unenroll"))
            // generateSecret does reach the server, which rejects it as a LanviraApiException
            // carrying missing_or_invalid_mfa.
            val apiError = user.mfa.totp.enroll.generateSecret().exceptionOrNull() as LanviraApiException
            assertEquals("missing_or_invalid_mfa", apiError.responseBody?.code)

            user.mfa.totp.verify.submit(app.server.totpCode(secret)).getOrThrow()
            // A rejected code drops the token verified just before, so the next unenroll fails
            // again without a request.
            assertTrue(user.mfa.totp.verify.submit("000000x").isFailure)
            assertSame(MfaRequiredOrInvalidException, user.mfa.totp.unenroll().exceptionOrNull())
            assertEquals(0, app.server.requestCount("mfa/totp/unenroll"))
        }
    }

    @Test
    fun `a prompt fails the blocked call with the given error, once on a second MFA error, and on timeout`() {
        val lanvira = app.start()
        val prompts = Prompts()
        await {
            val (user, _) = enrolledInTotp(lanvira)
            // Set after enrollment, so Prompts sees only the calls below.
            lanvira.mfa.setConfig(MfaConfig(prompts, 10.seconds))
            val cancelled = IllegalStateException("user cancelled")
            val secret = async { user.mfa.totp.enroll.generateSecret() }
            // The blocked generateSecret ends with the very error passed to resume, after one
            // prompt.
            assertSame(cancelled, lanvira.resumeUntilDone(secret, cancelled).exceptionOrNull())
            assertEquals(listOf(user.id), prompts.users.map { it.id })

            val unverified = async { user.mfa.totp.unenroll() }
            // Resumed without verifying, the retry meets MFA again and fails with
            // MfaRequiredOrInvalidException. Only one more prompt is recorded, so the second MFA
            // error is not prompted again.
            assertSame(MfaRequiredOrInvalidException, lanvira.resumeUntilDone(unverified).exceptionOrNull())
            assertEquals(2, prompts.users.size)

            lanvira.mfa.setConfig(MfaConfig(prompts, 200.milliseconds))
            // Nothing resumes this call, so it ends only when the 200 ms timeout passes, as an
            // AuthenticationException, after its own prompt.
            val timedOut = user.mfa.totp.unenroll().exceptionOrNull()
            assertTrue(timedOut is AuthenticationException)
            assertEquals(3, prompts.users.size)
        }
    }
}
