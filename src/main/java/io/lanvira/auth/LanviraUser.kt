/*
 * Describes a signed-in user: identity, linked accounts, MFA data and embedded wallets, plus
 * suspend operations that report through Result. The reified extension below builds the payload
 * serializer from T, so callers of generateAuthorizationSignature need not pass one.
 */
package io.lanvira.auth

import io.lanvira.auth.mfa.LanviraUserMfa
import io.lanvira.wallet.ethereum.EmbeddedEthereumWallet
import io.lanvira.wallet.solana.EmbeddedSolanaWallet
import io.lanvira.wallet.walletApi.WalletApiPayload

import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

interface LanviraUser {
  val id: String
  val linkedAccounts: List<LinkedAccount>
  val mfaMethods: List<MfaMethod>
  val mfa: LanviraUserMfa
  val identityToken: String?
  val embeddedEthereumWallets: List<EmbeddedEthereumWallet>
  val embeddedSolanaWallets: List<EmbeddedSolanaWallet>

  suspend fun createEthereumWallet(allowAdditional: Boolean = false): Result<EmbeddedEthereumWallet>
  suspend fun createSolanaWallet(allowAdditional: Boolean = false): Result<EmbeddedSolanaWallet>
  suspend fun refresh(): Result<Unit>
  suspend fun getAccessToken(): Result<String?>
  suspend fun migrateWalletsIfNeeded(): Result<Unit>
  suspend fun <T> generateAuthorizationSignature(payload: WalletApiPayload<T>, serializer: KSerializer<WalletApiPayload<T>>): Result<String>
}

suspend inline fun <reified T> LanviraUser.generateAuthorizationSignature(
  payload: WalletApiPayload<T>
): Result<String> {
    // Because T is reified, the serializer is found at the call site; kotlinx throws if T has
    // none.
    val serializer = serializer<T>()
    // Wraps T's serializer into the WalletApiPayload serializer that the member function expects.
    val payloadSerializer: KSerializer<WalletApiPayload<T>> = WalletApiPayload.serializer(serializer)
    return generateAuthorizationSignature(payload, payloadSerializer)
}
