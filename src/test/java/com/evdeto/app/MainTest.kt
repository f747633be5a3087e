/*
 * Robolectric tests of connecting, disconnecting, error messages, the foreground notification and
 * reconnects when the network comes back. Some tests drive the main screen and answer the VPN
 * consent request through the activity shadow. Others call the app's tunnel manager directly and
 * record the states its flow emits. networkBack imitates the system reporting a new network.
 * ShadowGoBackend.failures is set before each step that the test expects to fail.
 */
package com.evdeto.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evdeto.app.tunnel.ConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowGoBackend
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The Connect tap makes the activity start the VPN consent activity for a result; the shadow
     * takes that request and returns the chosen result code as if the user had answered.
     */
    private fun tapConnectAnswering(activity: Activity, resultCode: Int) {
        compose.onNodeWithText("Connect").performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, resultCode, null)
        compose.waitForIdle()
    }

    private fun networkBack() {
        // Every callback the app registered with ConnectivityManager receives onAvailable, then
        // the main looper is drained so any work they posted runs.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun connectAfterVpnPermissionThenDisconnect() {
        storeActivation()
        val activity = launchApp()
        tapConnectAnswering(activity, Activity.RESULT_OK)
        compose.waitForText("Connected")
        compose.onNodeWithText("Allowed IPs: 10.8.0.0/24").assertExists()
        // From here prepare returns null, meaning permission is already held, so the Disconnect
        // tap needs no consent answer.
        ShadowVpnService.setPrepareResult(null)
        compose.onNodeWithText("Disconnect").performClick()
        compose.waitForText("Disconnected")
    }

    @Test
    fun refusedPermissionTwiceShowsToastAndStaysDisconnected() {
        storeActivation()
        val activity = launchApp()
        tapConnectAnswering(activity, Activity.RESULT_CANCELED)
        // A single refusal shows no toast; only the second refusal does.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        tapConnectAnswering(activity, Activity.RESULT_CANCELED)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("VPN permission required."))
        assertEquals(ConnectionState.DISCONNECTED, app.tunnelManager.state.value)
    }

    @Test
    fun failuresShowTheirMessages() {
        // With prepare returning null, Connect toggles at once without a consent result.
        ShadowVpnService.setPrepareResult(null)
        // An unusable private key makes the connect fail, which shows the connection-failed
        // message and the ERROR state.
        storeActivation(privateKey = "not a key")
        launchApp()
        compose.onNodeWithText("Connect").performClick()
        compose.waitForText("Connection failed. Tap to retry.")
        // The state line reads Error, which is ConnectionState.ERROR in sentence case.
        compose.onNodeWithText("Error").assertExists()
        compose.onNodeWithText("Dismiss").performClick()
        compose.onNodeWithText("Connection failed. Tap to retry.").assertDoesNotExist()
        // Clearing the config store while main is shown makes the next Connect report the missing
        // configuration instead.
        app.configStore.clear()
        compose.onNodeWithText("Connect").performClick()
        compose.waitForText("No configuration found. Please reactivate.")
    }

    @Test
    fun notificationFollowsTheTunnel() {
        storeActivation()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // runBlocking waits for the suspending connect; idling the main looper then runs any work
        // posted there before the notification is read.
        runBlocking { app.tunnelManager.connect(app.configStore.wgConfig!!) }
        shadowOf(Looper.getMainLooper()).idle()
        // single() also fails unless exactly one notification is shown.
        val shown = notifications.allNotifications.single()
        assertEquals("perimeter_connection", shown.channelId)
        assertEquals("Perimeter: Protected", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Secure tunnel active", shown.extras.getString(Notification.EXTRA_TEXT))
        // The content intent's saved component shows that tapping the notification opens
        // MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
        runBlocking { app.tunnelManager.disconnect() }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun networkBackReconnectsOnlyAnActiveTunnel() {
        storeActivation()
        val seen = mutableListOf<ConnectionState>()
        // Unconfined starts the collector at once in the calling thread, so it is subscribed
        // before connect runs.
        CoroutineScope(Dispatchers.Unconfined).launch { app.tunnelManager.state.collect { seen += it } }
        runBlocking { app.tunnelManager.connect(app.configStore.wgConfig!!) }
        // Drops the states connect itself produced, leaving only those caused by the network
        // event.
        seen.clear()
        networkBack()
        compose.waitUntil(5_000) { seen.size >= 2 }
        assertEquals(listOf(ConnectionState.CONNECTING, ConnectionState.CONNECTED), seen)
        runBlocking { app.tunnelManager.disconnect() }
        seen.clear()
        networkBack()
        // With the tunnel disconnected, the same event must cause no state change at all.
        assertEquals(emptyList<ConnectionState>(), seen)
    }

    @Test
    fun networkBackRetriesAFailedTunnel() {
        storeActivation()
        ShadowGoBackend.failures = 1
        // The first connect is made to fail, leaving the tunnel in ERROR; runCatching absorbs what
        // connect throws.
        runCatching { runBlocking { app.tunnelManager.connect(app.configStore.wgConfig!!) } }
        val seen = mutableListOf<ConnectionState>()
        CoroutineScope(Dispatchers.Unconfined).launch { app.tunnelManager.state.collect { seen += it } }
        seen.clear()
        // The network-triggered attempt fails as well, so reaching CONNECTED takes a further
        // retry.
        ShadowGoBackend.failures = 1
        networkBack()
        // Each poll moves the main looper's clock forward by two seconds, so delayed retries
        // posted there come due.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); seen.size >= 4 }
        assertEquals(listOf(ConnectionState.CONNECTING, ConnectionState.ERROR, ConnectionState.CONNECTING, ConnectionState.CONNECTED), seen)
    }
}
