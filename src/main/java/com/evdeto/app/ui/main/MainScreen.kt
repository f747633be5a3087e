/*
 * Shows the tunnel state, the allowed IPs and any error from the main view model, with one button
 * that toggles the connection. A tap first goes through the activity's VPN permission request and
 * toggles only when permission is granted. The button is disabled while the tunnel is connecting
 * or disconnecting, so no toggle can be sent mid-transition.
 */
package com.evdeto.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evdeto.app.MainActivity
import com.evdeto.app.R
import com.evdeto.app.tunnel.ConnectionState

@Composable
fun MainScreen(vm: MainViewModel, onAbout: () -> Unit) {
    val state by vm.uiState.collectAsState()
    // The cast requires the screen to be hosted by MainActivity; any other host throws
    // ClassCastException here.
    val activity = LocalContext.current as MainActivity
    val busy = state.connectionState == ConnectionState.CONNECTING ||
        state.connectionState == ConnectionState.DISCONNECTING
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        // The enum name is shown in sentence case: CONNECTED becomes Connected, the text MainTest
        // waits for.
        Text(state.connectionState.name.lowercase().replaceFirstChar { it.uppercase() })
        if (state.allowedIps.isNotEmpty()) Text("Allowed IPs: ${state.allowedIps}")
        Button(
            onClick = { activity.requestVpnPermission { granted -> if (granted) vm.toggleConnection() } },
            enabled = !busy,
        ) {
            // Every state other than CONNECTED, ERROR included, offers Connect, so a failed tunnel
            // is retried with the same button.
            Text(if (state.connectionState == ConnectionState.CONNECTED) "Disconnect" else "Connect")
        }
        state.errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            TextButton(onClick = vm::clearError) { Text("Dismiss") }
        }
        TextButton(onClick = onAbout) { Text("About") }
    }
}
