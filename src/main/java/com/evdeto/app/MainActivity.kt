/*
 * Hosts the Compose UI and runs the system VPN consent flow. requestVpnPermission asks the tunnel
 * manager for a prepare intent; if one comes back, it stores a callback and launches the intent,
 * and the launcher result passes granted or denied to that callback. A null intent counts as
 * granted at once.
 */
package com.evdeto.app

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {

    /**
     * This count is never reset, so it spans every request made by this activity instance; from
     * the second denial on, a toast points to settings.
     */
    private var vpnDenialCount = 0
    private var vpnPermissionCallback: ((Boolean) -> Unit)? = null

    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val granted = result.resultCode == RESULT_OK
        vpnPermissionCallback?.invoke(granted)
        // Cleared after each result, so a later result cannot call an earlier request's callback.
        vpnPermissionCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as PerimeterApp
        setContent { AppContent(app) }
    }

    fun requestVpnPermission(onResult: (Boolean) -> Unit) {
        val app = application as PerimeterApp
        val prepareIntent = app.tunnelManager.prepareVpn(this)
        if (prepareIntent != null) {
            vpnPermissionCallback = { granted ->
                if (!granted) {
                    vpnDenialCount++
                    if (vpnDenialCount >= 2) {
                        Toast.makeText(
                            this,
                            "VPN permission required. Go to Settings > Apps > Perimeter to enable.",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
                onResult(granted)
            }
            vpnPermissionLauncher.launch(prepareIntent)
        } else {
            onResult(true)
        }
    }
}
