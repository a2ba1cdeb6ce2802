package io.lanvira.auth

import io.lanvira.wallet.walletApi.WalletApiPayload

import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

/**
 * Inline and reified so T's serializer is resolved at each call site.
 */
suspend inline fun <reified T> LanviraUser.generateAuthorizationSignature(
  payload: WalletApiPayload<T>
): Result<String> {
    val serializer = serializer<T>()
    val payloadSerializer: KSerializer<WalletApiPayload<T>> = WalletApiPayload.serializer(serializer)
    return generateAuthorizationSignature(payload, payloadSerializer)
}
