package com.evdeto.app.tunnel

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Monitors network changes via [ConnectivityManager] and triggers tunnel reconnection
 * when connectivity becomes available.
 *
 * Uses [ConnectivityManager.NetworkCallback] to observe [NetworkCapabilities.NET_CAPABILITY_INTERNET]
 * availability. When the tunnel is in [ConnectionState.CONNECTED] or [ConnectionState.ERROR]
 * state and a network becomes available, [TunnelManager.reconnect] is invoked automatically.
 *
 * Implements exponential backoff (0s, 2s, 4s, 8s, 16s) for reconnection retries.
 * Reconnection runs on [scope].
 */
class NetworkMonitor(
    context: Context,
    private val tunnelManager: TunnelManager,
) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * SupervisorJob keeps one failed reconnect job from cancelling the scope; stop() cancels it
     * for good, so a stopped monitor cannot be restarted.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private var reconnectJob: Job? = null

    private var callback: ConnectivityManager.NetworkCallback? = null

    /** Registers the network monitor to start listening for connectivity changes. */
    fun start() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Network available — reconnect if tunnel is active or in error state
                val currentState = tunnelManager.state.value
                // CONNECTED is included so that a tunnel already up is rebuilt on the new network.
                if (currentState == ConnectionState.CONNECTED || currentState == ConnectionState.ERROR) {
                    attemptReconnect()
                }
            }

            override fun onLost(network: Network) {
                // Nothing to do when the network is lost
            }
        }

        // The callback is kept in a field so stop() can unregister this same object.
        connectivityManager.registerNetworkCallback(request, callback!!)
    }

    /** Unregisters the network callback and cancels pending reconnection attempts. */
    fun stop() {
        callback?.let {
            connectivityManager.unregisterNetworkCallback(it)
        }
        callback = null
        reconnectJob?.cancel()
        scope.cancel()
    }

    /**
     * Triggers reconnection using [TunnelManager.reconnect] with exponential backoff.
     * Retries up to 5 times with increasing delays: 0s, 2s, 4s, 8s, 16s.
     */
    private fun attemptReconnect() {
        // Cancelling the previous job first means only one backoff loop runs, even when
        // onAvailable fires for several networks.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            // Five attempts at most, waiting 0, 2, 4, 8 and 16 seconds first, about 30 seconds in
            // total; after the fifth failure it gives up silently.
            val delays = listOf(0L, 2000L, 4000L, 8000L, 16000L)
            for (delay in delays) {
                if (delay > 0) delay(delay)
                try {
                    tunnelManager.reconnect()
                    // The first call that returns without throwing ends the loop.
                    return@launch
                } catch (_: Exception) {
                    // Reconnect failed — continue to next backoff delay
                }
            }
        }
    }
}
