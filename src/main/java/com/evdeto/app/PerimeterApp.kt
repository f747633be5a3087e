/*
 * Builds the app-wide objects once when the process starts and exposes them read-only to the rest
 * of the app. The tunnel backend is created first because the tunnel manager needs it, and the
 * network monitor is started with that manager before the config store and activation client
 * exist. A low-importance notification channel is registered last so notifications can be posted
 * on it.
 */
package com.evdeto.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.evdeto.app.data.ActivationApi
import com.evdeto.app.data.ConfigStore
import com.evdeto.app.tunnel.NetworkMonitor
import com.evdeto.app.tunnel.TunnelManager
import com.wireguard.android.backend.GoBackend

class PerimeterApp : Application() {

    /**
     * Each of these is set once in onCreate; reading one before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var backend: GoBackend
        private set

    lateinit var tunnelManager: TunnelManager
        private set

    lateinit var configStore: ConfigStore
        private set

    lateinit var activationApi: ActivationApi
        private set

    override fun onCreate() {
        super.onCreate()

        backend = GoBackend(this)
        tunnelManager = TunnelManager(backend, this)
        NetworkMonitor(this, tunnelManager).start()
        configStore = ConfigStore(this)
        activationApi = ActivationApi()

        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Perimeter Connection",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows when Perimeter secure tunnel is active"
            setShowBadge(false)
        }

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    companion object {
        /**
         * Notifications must use this id to land in the channel created above.
         */
        const val NOTIFICATION_CHANNEL_ID = "perimeter_connection"
    }
}
