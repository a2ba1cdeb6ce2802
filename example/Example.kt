import io.lanvira.auth.Lanvira
import io.lanvira.auth.LanviraConfig
import io.lanvira.auth.await
import io.lanvira.stubs.StandInAuthServer
import io.lanvira.stubs.StandInPasskeyAuthenticator
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The library as an app uses it, against the stand-in server: sign in by email, print the user,
 * link a phone number, log out. Run with `mvn -B test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val server = StandInAuthServer().also { it.start() }
        val lanvira = Lanvira(
            RuntimeEnvironment.getApplication(),
            LanviraConfig(apiBaseUrl = server.baseUrl, appId = "example-app"),
            StandInPasskeyAuthenticator(),
        )
        await {
            lanvira.auth.email.sendCode("ada@example.com").getOrThrow()
            val code = server.lastCode("ada@example.com")!!
            lanvira.auth.email.loginWithCode(code).getOrThrow()

            lanvira.auth.sms.sendCode("+15555550100").getOrThrow()
            val user = lanvira.auth.sms.linkWithCode(server.lastCode("+15555550100")!!, "+15555550100").getOrThrow()
            println(user)

            lanvira.auth.logout()
            println("After logout: ${lanvira.auth.getAuthState()}")
        }
        server.stop()
    }
}
