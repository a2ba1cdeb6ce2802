/*
 * Covers the embedded wallets of a LanviraUser: creating Ethereum and Solana wallets, the
 * allowAdditional rule, migrating wallets from recovery method "lanvira" to "lanvira-v2" by hand
 * and on a session update, and the authorization signature over a wallet API payload. Migration is
 * checked on both sides: in the server's stored user through serverRecovery and in the user's own
 * linked accounts through localRecovery. Signatures are verified with java.security against the
 * public key the server kept when it handed out the user's authorization key.
 */
package io.lanvira.auth

import io.lanvira.wallet.walletApi.WalletApiPayload
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.PublicKey
import java.security.Signature
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    private val app = TestApp()

    @After
    fun tearDown() = app.stop()

    /** Recovery method of the user's embedded wallets as the server holds them. */
    private fun serverRecovery(userId: String) = app.server.user(userId)!!.getValue("linked_accounts").jsonArray
        .mapNotNull { it.jsonObject["recovery_method"]?.jsonPrimitive?.content }

    /**
     * Recovery methods of the embedded wallets as this user object sees them, in list order.
     */
    private fun LanviraUser.localRecovery() =
        linkedAccounts.filterIsInstance<LinkedAccount.EmbeddedWalletAccount>().map { it.recoveryMethod }

    /**
     * ECDSA with SHA-256 over the UTF-8 bytes of the message; the signature arrives as standard
     * Base64.
     */
    private fun verifies(key: PublicKey, signature: String, message: String) = Signature.getInstance("SHA256withECDSA").run {
        initVerify(key)
        update(message.encodeToByteArray())
        verify(Base64.getDecoder().decode(signature))
    }

    @Test
    fun `created wallets appear in the user's embedded wallets`() {
        val lanvira = app.start()
        await {
            val user = app.loginByEmail(lanvira)
            assertTrue(user.embeddedEthereumWallets.isEmpty() && user.embeddedSolanaWallets.isEmpty())
            // Solana first: with no Ethereum wallet the Solana one is the primary wallet.
            val solana = user.createSolanaWallet().getOrThrow()
            // Creating a wallet updates this same user object; no refresh() is needed.
            assertEquals(listOf(solana.address), user.embeddedSolanaWallets.map { it.address })
            val ethereum = user.createEthereumWallet().getOrThrow()
            assertEquals(listOf(ethereum.address), user.embeddedEthereumWallets.map { it.address })
            assertEquals(listOf(solana.address), user.embeddedSolanaWallets.map { it.address })
            // The test expects one connect request per created wallet.
            assertEquals(2, app.server.requestCount("embedded_wallets/connect"))
        }
    }

    @Test
    fun `migrateWalletsIfNeeded refreshes an expired access token and then migrates`() {
        // Tokens live 2 seconds, so the login's token is still fresh for refresh() but expired
        // after the sleep below.
        app.server.accessTokenTtlSeconds = 2
        val lanvira = app.start(disableAutomaticMigration = true)
        await {
            val user = app.loginByEmail(lanvira)
            app.server.seedLegacyEmbeddedWallet(user.id)
            user.refresh().getOrThrow()
            Thread.sleep(3_500) // the server no longer takes the login's token either
            // Would fail with 401 if the library used the expired token instead of refreshing
            // first.
            user.migrateWalletsIfNeeded().getOrThrow()
            assertEquals(listOf("lanvira-v2"), serverRecovery(user.id))
            assertEquals(listOf("lanvira-v2"), user.localRecovery())
        }
    }

    @Test
    fun `a second wallet of a chain needs allowAdditional`() {
        val lanvira = app.start()
        await {
            val user = app.loginByEmail(lanvira)
            val first = user.createEthereumWallet().getOrThrow()
            // Without allowAdditional the server refuses a second wallet of the same chain, and
            // the user's list stays unchanged.
            assertTrue(user.createEthereumWallet().isFailure)
            assertEquals(listOf(first.address), user.embeddedEthereumWallets.map { it.address })
            val second = user.createEthereumWallet(allowAdditional = true).getOrThrow()
            // The additional wallet is appended after the first.
            assertEquals(listOf(first.address, second.address), user.embeddedEthereumWallets.map { it.address })
        }
    }

    @Test
    fun `migrateWalletsIfNeeded migrates legacy wallets and then has nothing to do`() {
        val lanvira = app.start(disableAutomaticMigration = true)
        await {
            val user = app.loginByEmail(lanvira)
            app.server.seedLegacyEmbeddedWallet(user.id)
            user.refresh().getOrThrow()
            assertEquals(listOf("lanvira"), serverRecovery(user.id)) // not migrated automatically when disabled
            assertEquals(listOf("lanvira"), user.localRecovery())

            // Turns "lanvira" into "lanvira-v2" on both sides.
            user.migrateWalletsIfNeeded().getOrThrow()
            assertEquals(listOf("lanvira-v2"), serverRecovery(user.id))
            assertEquals(listOf("lanvira-v2"), user.localRecovery())
            // Still one migrate request in total: the second call finds no wallet left to migrate.
            user.migrateWalletsIfNeeded().getOrThrow()
            assertEquals(1, app.server.requestCount("embedded_wallets/migrate"))
        }
    }

    @Test
    fun `a session update migrates legacy wallets unless automatic migration is disabled`() {
        // Automatic migration is on by default here.
        val lanvira = app.start()
        await {
            val user = app.loginByEmail(lanvira)
            app.server.seedLegacyEmbeddedWallet(user.id, "solana")
            // Loading the user again is enough to start the migration, with no explicit migrate
            // call.
            user.refresh().getOrThrow()
            assertEquals(listOf("lanvira-v2"), serverRecovery(user.id))
            assertEquals(listOf("lanvira-v2"), user.localRecovery())
            // The migration used the login's still-valid token.
            assertEquals(0, app.server.requestCount("sessions")) // the token was fresh: nothing refreshed
        }
    }

    @Test
    fun `the authorization signature verifies over the canonical JSON of the payload`() {
        val lanvira = app.start()
        val url = "https://wallets.example.com/v1/wallets/w1/rpc"
        // Keys are sorted at every level and there is no whitespace, so the same content gives the
        // same bytes whatever the map order.
        val canonical = """{"body":{"amount":"5","to":"0xab"},"headers":{"a-first":"1","z-last":"2"},"method":"POST","url":"$url","version":1}"""
        await {
            val user = app.loginByEmail(lanvira)
            // Map key order is not part of the signed bytes.
            for ((headers, body) in listOf(
                linkedMapOf("z-last" to "2", "a-first" to "1") to linkedMapOf("to" to "0xab", "amount" to "5"),
                linkedMapOf("a-first" to "1", "z-last" to "2") to linkedMapOf("amount" to "5", "to" to "0xab"),
            )) {
                // Both maps go in as given, in their insertion order.
                val signature = user.generateAuthorizationSignature(WalletApiPayload(1, url, "POST", headers, body)).getOrThrow()
                // The server's public key exists only once the library has fetched the user's
                // authorization key, which signing does.
                assertTrue(verifies(app.server.authorizationPublicKey(user.id)!!, signature, canonical))
            }
        }
    }

    @Test
    fun `after a change of user the signature is made with the new user's key`() {
        val lanvira = app.start()
        // The body may be a plain string; the canonical form then has "body":"body".
        val payload = WalletApiPayload(1, "https://wallets.example.com/v1/rpc", "POST", mapOf("h" to "1"), "body")
        val canonical = """{"body":"body","headers":{"h":"1"},"method":"POST","url":"https://wallets.example.com/v1/rpc","version":1}"""
        await {
            val ada = app.loginByEmail(lanvira)
            // Signing as Ada first makes the library fetch Ada's authorization key.
            ada.generateAuthorizationSignature(payload).getOrThrow()
            val adaKey = app.server.authorizationPublicKey(ada.id)!!
            lanvira.auth.logout()
            val bob = app.loginByEmail(lanvira, "bob@example.com")
            val signature = bob.generateAuthorizationSignature(payload).getOrThrow()
            assertTrue(verifies(app.server.authorizationPublicKey(bob.id)!!, signature, canonical))
            // Ada's key must not verify Bob's signature, so the key from before logout was not
            // reused.
            assertFalse(verifies(adaKey, signature, canonical))
        }
    }
}
