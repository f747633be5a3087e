/*
 * Drives one WireGuard tunnel through GoBackend and publishes its lifecycle as a StateFlow of
 * ConnectionState. connect parses the config text, stores the config and a PerimeterTunnel, then
 * asks the backend to bring it up. disconnect and reconnect reuse those stored values, so neither
 * acts before connect has stored them. Every failure sets ERROR, and connect and reconnect also
 * rethrow. A main-thread coroutine collects the state and keeps an ongoing notification in step
 * with it.
 */
package com.evdeto.app.tunnel

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.evdeto.app.MainActivity
import com.evdeto.app.PerimeterApp
import com.evdeto.app.R
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wraps wireguard-android's Tunnel API for managing the VPN connection.
 */
class TunnelManager(private val backend: GoBackend, private val context: Context) {

    /**
     * Set by connect before setState runs and kept even if setState fails, so disconnect and
     * reconnect still reach the last tunnel.
     */
    private var tunnel: PerimeterTunnel? = null
    private var currentConfig: Config? = null

    /**
     * Only this private flow is written; callers see the read-only state, which starts
     * DISCONNECTED.
     */
    private val _state = MutableStateFlow(ConnectionState.DISCONNECTED)
    val state: StateFlow<ConnectionState> = _state

    init {
        // The ongoing notification follows the state; DISCONNECTED removes it.
        CoroutineScope(Dispatchers.Main).launch {
            val notifications = context.getSystemService(NotificationManager::class.java)
            state.collect {
                if (it == ConnectionState.DISCONNECTED) notifications.cancel(NOTIFICATION_ID)
                else notifications.notify(NOTIFICATION_ID, buildNotification(context, it))
            }
        }
    }

    /**
     * Returns null when VPN permission is already granted; otherwise the activity must launch the
     * returned intent before connect can work.
     */
    fun prepareVpn(activity: Activity): Intent? {
        return GoBackend.VpnService.prepare(activity)
    }

    suspend fun connect(wgConfigString: String) {
        _state.value = ConnectionState.CONNECTING
        try {
            // A malformed string throws here, before currentConfig or tunnel change, so state ends
            // as ERROR with the old values kept.
            val config = withContext(Dispatchers.IO) {
                Config.parse(wgConfigString.byteInputStream())
            }
            currentConfig = config

            // The backend reports state changes here. UP maps to CONNECTED and every other state
            // to DISCONNECTED, so a DOWN after disconnect moves DISCONNECTING to DISCONNECTED.
            val t = PerimeterTunnel { newState ->
                _state.value = when (newState) {
                    Tunnel.State.UP -> ConnectionState.CONNECTED
                    Tunnel.State.DOWN -> ConnectionState.DISCONNECTED
                    else -> ConnectionState.DISCONNECTED
                }
            }
            tunnel = t

            withContext(Dispatchers.IO) {
                backend.setState(t, Tunnel.State.UP, config)
            }
        } catch (e: Exception) {
            _state.value = ConnectionState.ERROR
            throw e
        }
    }

    suspend fun disconnect() {
        // With no tunnel there is nothing to bring down, and state is left untouched.
        val t = tunnel ?: return
        _state.value = ConnectionState.DISCONNECTING
        try {
            withContext(Dispatchers.IO) {
                backend.setState(t, Tunnel.State.DOWN, null)
            }
        } catch (e: Exception) {
            // Unlike connect, the error is not rethrown, so the caller sees only the ERROR state.
            _state.value = ConnectionState.ERROR
        }
    }

    suspend fun reconnect() {
        // Both exist only once connect got past parsing; otherwise this returns without changing
        // state.
        val config = currentConfig ?: return
        val t = tunnel ?: return
        _state.value = ConnectionState.CONNECTING
        try {
            withContext(Dispatchers.IO) {
                backend.setState(t, Tunnel.State.UP, config)
            }
        } catch (e: Exception) {
            _state.value = ConnectionState.ERROR
            // Rethrown like connect's, so NetworkMonitor's backoff loop goes on to its next try.
            throw e
        }
    }

    /**
     * CONNECTING and DISCONNECTING both count as not connected.
     */
    fun isConnected(): Boolean = _state.value == ConnectionState.CONNECTED

    private fun buildNotification(context: Context, state: ConnectionState): Notification {
        val intent = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(context, PerimeterApp.NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentIntent(intent)
            .setOngoing(true)
            .setSilent(true)
            .apply {
                // CONNECTED gets a title and text, CONNECTING a title only, and DISCONNECTING or
                // ERROR the plain title; the collector cancels DISCONNECTED before reaching here.
                when (state) {
                    ConnectionState.CONNECTED -> {
                        setContentTitle("Perimeter: Protected")
                        setContentText("Secure tunnel active")
                    }
                    ConnectionState.CONNECTING -> {
                        setContentTitle("Perimeter: Connecting...")
                    }
                    else -> {
                        setContentTitle("Perimeter")
                    }
                }
            }
            .build()
    }

    private companion object {
        /**
         * notify and cancel share this ID, so each update replaces the single notification.
         */
        const val NOTIFICATION_ID = 1
    }
}
