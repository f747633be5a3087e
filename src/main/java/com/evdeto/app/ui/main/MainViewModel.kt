/*
 * Builds the main screen state by combining the tunnel manager's connection state with a local
 * error message. It also connects or disconnects the tunnel using the stored configuration.
 */
package com.evdeto.app.ui.main

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evdeto.app.PerimeterApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as PerimeterApp

    private val _error = MutableStateFlow<String?>(null)

    /**
     * This state is rebuilt only when the tunnel state or the error changes. allowedIps is read
     * from the config store at that moment, so a change there alone emits nothing. Collection
     * stops 5 seconds after the last subscriber leaves.
     */
    val uiState: StateFlow<MainUiState> = combine(
        app.tunnelManager.state,
        _error
    ) { state, error ->
        MainUiState(
            connectionState = state,
            allowedIps = app.configStore.allowedIpsDisplay ?: "",
            errorMessage = error
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), MainUiState())

    fun prepareVpn(activity: Activity): Intent? = app.tunnelManager.prepareVpn(activity)

    fun toggleConnection() {
        // Without a stored configuration, no coroutine starts and only the error is set.
        val config = app.configStore.wgConfig ?: run {
            _error.value = "No configuration found. Please reactivate."
            return
        }

        viewModelScope.launch {
            _error.value = null
            try {
                // The action is chosen from the current connection status, so successive calls
                // alternate between disconnect and connect.
                if (app.tunnelManager.isConnected()) {
                    app.tunnelManager.disconnect()
                } else {
                    app.tunnelManager.connect(config)
                }
            } catch (e: Exception) {
                // An exception from either connect or disconnect shows the same message.
                _error.value = "Connection failed. Tap to retry."
            }
        }
    }

    fun clearError() {
        _error.value = null
    }
}
