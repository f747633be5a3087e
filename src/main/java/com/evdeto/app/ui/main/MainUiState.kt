/*
 * Display state for the main screen: tunnel status, allowed IPs text and the current error.
 */
package com.evdeto.app.ui.main

import com.evdeto.app.tunnel.ConnectionState

data class MainUiState(
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    val allowedIps: String = "",
    val errorMessage: String? = null
)
