package io.lanvira.wallet

import io.ktor.resources.Resource
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body: chain_type ("ethereum" or "solana") and allow_additional ("true" or "false").
 */
@Serializable
@Resource("embedded_wallets/create")
internal data object CreateEmbeddedWalletResource

@Serializable
internal data class CreateEmbeddedWalletResponse(
    @SerialName("address") val address: String,
)

/**
 * Empty body; the server records every embedded wallet of the bearer as connected.
 */
@Serializable
@Resource("embedded_wallets/connect")
internal data object ConnectEmbeddedWalletsResource

@Serializable
internal data class ConnectEmbeddedWalletsResponse(
    @SerialName("addresses") val addresses: List<String>,
)
