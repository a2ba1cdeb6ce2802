/*
 * Runs Sign in with Ethereum and Sign in with Solana through lanvira.auth.siwe and siws. Each flow
 * asks the server for a message, passes it back with a made-up signature and checks the external
 * wallets on the returned user. The Ethereum test also goes through the deprecated names
 * generateSiweMessage, linkWithSiwe, unlinkWallet and loginWithSiwe, which is why the class
 * suppresses DEPRECATION.
 */
package io.lanvira.auth

import io.lanvira.auth.siwe.SiweMessageParams
import io.lanvira.auth.siwe.WalletLoginMetadata
import io.lanvira.auth.siws.SiwsMessageParams
import io.lanvira.wallet.ChainType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class SiweAndSiwsTest {
    private val app = TestApp()

    @After
    fun tearDown() = app.stop()

    /**
     * Only external wallet accounts, so the email or other accounts of a user never enter these
     * lists.
     */
    private fun LanviraUser.wallets() = linkedAccounts.filterIsInstance<LinkedAccount.ExternalWalletAccount>()

    /**
     * The third argument "1" comes back as chain id "eip155:1" in the wallet check below.
     */
    private fun eth(address: String) = SiweMessageParams("app.example", "https://app.example", "1", address)

    @Test
    fun `Sign in with Ethereum logs in, links and unlinks wallets, also under the deprecated names`() {
        val lanvira = app.start()
        val siwe = lanvira.auth.siwe
        await {
            val message = siwe.generateMessage(eth(ETH_1)).getOrThrow()
            // The address must be the message's second line, which is where the server reads it.
            assertEquals(ETH_1, message.lines()[1])
            assertTrue(message.lines().any { it.matches(Regex("Nonce: \\S+")) })
            // The server checks only that a signature is present, so a made-up value such as
            // "0xsig" passes.
            val user = siwe.login(message, "0xsig", eth(ETH_1)).getOrThrow()
            val wallet = user.wallets().single()
            assertEquals(listOf(ETH_1, ChainType.Ethereum, "eip155:1"), listOf(wallet.address, wallet.chainType, wallet.chainId))

            // The connector type given here must show up on the linked wallet.
            val metadata = WalletLoginMetadata(connectorType = "wallet_connect")
            // A fresh message is generated for every call, because the server accepts each nonce
            // only once.
            val linked = siwe.link(siwe.generateSiweMessage(eth(ETH_2)).getOrThrow(), "0xsig", eth(ETH_2), metadata).getOrThrow()
            assertEquals("wallet_connect", linked.wallets().single { it.address == ETH_2 }.connectorType)
            assertEquals(listOf(ETH_1), siwe.unlink(ETH_2).getOrThrow().wallets().map { it.address })

            val relinked = siwe.linkWithSiwe(siwe.generateMessage(eth(ETH_2)).getOrThrow(), "0xsig", eth(ETH_2), null).getOrThrow()
            // A wallet that was unlinked can be linked again.
            assertEquals(2, relinked.wallets().size)
            assertEquals(listOf(ETH_1), siwe.unlinkWallet(ETH_2).getOrThrow().wallets().map { it.address })

            val userId = user.id
            lanvira.auth.logout()
            // Logging in again with the first wallet returns the user that owns that address, so
            // the id is unchanged.
            val again = siwe.loginWithSiwe(siwe.generateMessage(eth(ETH_1)).getOrThrow(), "0xsig", eth(ETH_1), null).getOrThrow()
            assertEquals(userId, again.id)
        }
    }

    @Test
    fun `Sign in with Solana logs in, links and unlinks a wallet`() {
        val lanvira = app.start()
        val siws = lanvira.auth.siws
        val first = SiwsMessageParams("app.example", "https://app.example", SOL_1)
        // Same domain and URI as the first params; only the wallet address differs.
        val second = first.copy(walletAddress = SOL_2)
        await {
            val message = siws.generateMessage(first).getOrThrow()
            assertEquals(SOL_1, message.lines()[1])
            val user = siws.login(message, "sig", first).getOrThrow()
            assertEquals(listOf(SOL_1 to ChainType.Solana), user.wallets().map { it.address to it.chainType })

            val linked = siws.link(siws.generateMessage(second).getOrThrow(), "sig", second).getOrThrow()
            // A linked wallet is appended after the wallet used to log in.
            assertEquals(listOf(SOL_1, SOL_2), linked.wallets().map { it.address })
            assertEquals(listOf(SOL_1), siws.unlink(SOL_2).getOrThrow().wallets().map { it.address })
        }
    }

    private companion object {
        const val ETH_1 = "0x1111111111111111111111111111111111111111"
        const val ETH_2 = "0x2222222222222222222222222222222222222222"
        const val SOL_1 = "9WzDXwBbmkg8ZTbNMqUxvQRAyrZzDsGYdLVL9zYtAWWM"
        const val SOL_2 = "4Nd1mBQtrMJVYVfKf2PJy9NZUZdTAsp7D4xWLs4gDB4T"
    }
}
