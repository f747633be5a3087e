/*
 * Draws the activation form from the view model's state flow and sends edits and taps straight
 * back to it: text changes go to onCodeChanged, the Activate button to activate, and the scan
 * button to the caller's onScanQr. While a request is loading, the field and both buttons are
 * disabled and a spinner shows. Any error string appears under the field, and the screen leaves
 * only once the state reports activation.
 */
package com.evdeto.app.ui.activation

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evdeto.app.R

@Composable
fun ActivationScreen(vm: ActivationViewModel, onActivated: () -> Unit, onScanQr: () -> Unit) {
    val state by vm.uiState.collectAsState()
    // Keyed on isActivated, so onActivated runs once when the flag turns true and not on every
    // recomposition; if the flag is already true on the first composition, it fires straight away.
    LaunchedEffect(state.isActivated) { if (state.isActivated) onActivated() }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.ic_perimeter_logo), contentDescription = null)
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        // The field shows state.code rather than local text, so the user sees whatever the view
        // model makes of the input; ActivationTest shows it upper-cased and grouped by four with
        // dashes.
        OutlinedTextField(
            value = state.code,
            onValueChange = vm::onCodeChanged,
            label = { Text("Activation code") },
            singleLine = true,
            enabled = !state.isLoading,
        )
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (state.isLoading) CircularProgressIndicator()
        Button(onClick = vm::activate, enabled = !state.isLoading) { Text("Activate") }
        OutlinedButton(onClick = onScanQr, enabled = !state.isLoading) { Text("Scan QR code") }
    }
}
