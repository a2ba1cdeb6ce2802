package io.lanvira.wallet.walletApi

import kotlinx.serialization.Serializable

/**
 * A wallet API request to authorize with the user's authorization signature. The signature covers
 * the canonical JSON of this payload.
 *
 * @property version Version of the payload format.
 * @property url Full URL of the request.
 * @property method HTTP method, e.g. "POST".
 * @property headers Request headers that the signature covers.
 * @property body Request body.
 */
@Serializable
data class WalletApiPayload<T>(
    val version: Int,
    val url: String,
    val method: String,
    val headers: Map<String, String>,
    val body: T,
)
