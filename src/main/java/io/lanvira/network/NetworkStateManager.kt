package io.lanvira.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import io.lanvira.di.KmpAppScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import me.tatarka.inject.annotations.Inject

/**
 * Follows the device's default network through the app Context's [ConnectivityManager]. The
 * state is [NetworkState.Unknown] when connectivity cannot be read (no ConnectivityManager or no
 * ACCESS_NETWORK_STATE permission).
 */
@Inject
@KmpAppScope
internal class NetworkStateManager(context: Context) {
    private val state = MutableStateFlow(NetworkState.Unknown)

    val current: NetworkState
        get() = state.value

    init {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        if (connectivityManager != null) {
            try {
                state.value = if (connectivityManager.activeNetwork != null) {
                    NetworkState.Connected
                } else {
                    NetworkState.Disconnected
                }
                // A default-network callback reports onLost only when no network is left, since a
                // switch to another network arrives as onAvailable of the new one.
                connectivityManager.registerDefaultNetworkCallback(
                    object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            state.value = NetworkState.Connected
                        }

                        override fun onLost(network: Network) {
                            state.value = NetworkState.Disconnected
                        }
                    },
                )
            } catch (e: SecurityException) {
                state.value = NetworkState.Unknown
            }
        }
    }

    /**
     * Emits each time a network becomes available after the device was offline. Collection starts
     * as after a loss, since its caller subscribes once it has found the device offline: a network
     * that is already back by then counts as restored.
     */
    fun observeNetworkRestored(): Flow<Unit> = flow {
        var lost = true
        state.collect { networkState ->
            when (networkState) {
                NetworkState.Disconnected -> lost = true
                NetworkState.Connected -> if (lost) {
                    lost = false
                    emit(Unit)
                }
                NetworkState.Unknown -> Unit
            }
        }
    }
}
