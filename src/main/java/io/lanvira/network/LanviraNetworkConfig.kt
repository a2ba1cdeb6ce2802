package io.lanvira.network

/**
 * Settings of the HTTP client.
 *
 * @property apiBaseUrl Base URL of the Lanvira API; request paths are resolved against it.
 * @property appId Id of the app, sent with every request.
 */
internal data class LanviraNetworkConfig(
    val apiBaseUrl: String,
    val appId: String,
)
