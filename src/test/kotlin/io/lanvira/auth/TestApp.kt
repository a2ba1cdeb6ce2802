package io.lanvira.auth

import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.os.Looper
import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.stubs.StandInAuthServer
import io.lanvira.stubs.StandInPasskeyAuthenticator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.io.File

/**
 * What an app does with the library in a test: the stand-in server, the application Context and
 * the public entry. Library calls run off the main thread while the test's main thread runs what
 * they post to the main looper, as an app's main thread would.
 */
class TestApp(
    val server: StandInAuthServer = StandInAuthServer().also { it.start() },
    val context: Context = RuntimeEnvironment.getApplication(),
) {
    val authenticator = StandInPasskeyAuthenticator()

    fun start(mfaConfig: MfaConfig? = null, disableAutomaticMigration: Boolean = false): Lanvira =
        Lanvira(context, LanviraConfig(server.baseUrl, "test-app", disableAutomaticMigration, mfaConfig), authenticator)

    /** A second app run over a copy of this run's saved files, since DataStore allows one instance per file. */
    fun nextRun(): TestApp {
        val files = File(context.filesDir.parentFile, "run-${System.nanoTime()}").also { context.filesDir.copyRecursively(it) }
        val runContext = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getFilesDir(): File = files
            override fun getApplicationContext(): Context = this
        }
        return TestApp(server, runContext)
    }

    fun setOnline(online: Boolean) {
        val connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val shadow = shadowOf(connectivityManager)
        shadow.setDefaultNetworkActive(online)
        val network = ShadowNetwork.newInstance(1)
        shadow.networkCallbacks.forEach { if (online) it.onAvailable(network) else it.onLost(network) }
    }

    suspend fun loginByEmail(lanvira: Lanvira, email: String = "ada@example.com"): LanviraUser {
        lanvira.auth.email.sendCode(email).getOrThrow()
        return lanvira.auth.email.loginWithCode(server.lastCode(email)!!, email).getOrThrow()
    }

    fun stop() = server.stop()
}

/** Runs [block] on a background thread and idles the main looper until it ends. */
fun <T> await(timeoutMillis: Long = 20_000, block: suspend CoroutineScope.() -> T): T {
    val deferred = CoroutineScope(Dispatchers.IO).async(block = block)
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!deferred.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        Thread.sleep(5)
    }
    shadowOf(Looper.getMainLooper()).idle()
    @Suppress("OPT_IN_USAGE")
    return deferred.getCompleted()
}
