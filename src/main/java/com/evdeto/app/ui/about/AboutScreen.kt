/*
 * Shows the app name and build version with a Deactivate button and a Back button; it keeps no
 * state and only forwards taps to the two callbacks the caller passes in.
 */
package com.evdeto.app.ui.about

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evdeto.app.BuildConfig
import com.evdeto.app.R

@Composable
fun AboutScreen(onBack: () -> Unit, onDeactivate: () -> Unit) {
    // The system back gesture calls the same onBack as the Back button, so both leave the screen
    // the same way.
    BackHandler(onBack = onBack)
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        // The version comes from the generated BuildConfig, so it follows the versionName the
        // build was made with.
        Text("Version ${BuildConfig.VERSION_NAME}")
        Button(onClick = onDeactivate) { Text("Deactivate") }
        TextButton(onClick = onBack) { Text("Back") }
    }
}
