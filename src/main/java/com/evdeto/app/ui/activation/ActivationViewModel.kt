/*
 * Holds the activation screen state and sends the code to the activation API, saving the returned
 * response on success. Typed input is uppercased, cleaned and grouped on every change. A scanned
 * code is stored as given and activated at once. Any edit to the code clears the current error.
 */
package com.evdeto.app.ui.activation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evdeto.app.PerimeterApp
import com.evdeto.app.data.ActivationResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ActivationViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as PerimeterApp

    private val _uiState = MutableStateFlow(ActivationUiState())
    val uiState: StateFlow<ActivationUiState> = _uiState

    fun onCodeChanged(raw: String) {
        _uiState.value = _uiState.value.copy(code = formatActivationCode(raw.uppercase()), error = null)
    }

    // Keeps up to 16 alphanumeric characters, grouped in blocks of four separated by '-'.
    private fun formatActivationCode(input: String): String {
        // This also removes hyphens added earlier, so reformatting an already grouped code gives
        // the same text.
        val clean = input.replace(Regex("[^A-Z0-9]"), "")
        val sb = StringBuilder()
        for (i in clean.indices) {
            if (i >= 16) break
            // For raw input ab12-cd34e, the clean text is AB12CD34E and the result is AB12-CD34-E.
            if (i > 0 && i % 4 == 0) sb.append('-')
            sb.append(clean[i])
        }
        return sb.toString()
    }

    fun onCodeScanned(code: String) {
        // The scanned text skips uppercasing and grouping.
        _uiState.value = _uiState.value.copy(code = code, error = null)
        activate()
    }

    fun activate() {
        // Trim removes only outer whitespace, so the hyphens are part of the code sent to the API.
        val code = _uiState.value.code.trim()
        if (code.isEmpty()) {
            _uiState.value = _uiState.value.copy(error = "Enter an activation code")
            return
        }

        // Both result branches reset isLoading.
        _uiState.value = _uiState.value.copy(isLoading = true, error = null)

        viewModelScope.launch {
            when (val result = app.activationApi.activate(code)) {
                is ActivationResult.Success -> {
                    // The response is saved before the state reports activation.
                    app.configStore.saveActivation(result.response)
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isActivated = true
                    )
                }
                is ActivationResult.Error -> {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = result.message
                    )
                }
            }
        }
    }
}
