package io.lanvira.network

internal enum class NetworkState {
    Connected,
    Disconnected,

    /** Connectivity could not be read; requests are still attempted. */
    Unknown,
}

/** True only when the device is known to be offline; [NetworkState.Unknown] is not. */
internal val NetworkState.isConfirmedDisconnected: Boolean
    get() = this == NetworkState.Disconnected
