/*
 * Builds the app's root UI: a Material light theme taken from the app's colour resources, wrapped
 * around a navigation graph of four routes. The start route is chosen from whether the config
 * store holds an activation. The scanner route takes its view model from the activation route's
 * back-stack entry, so both routes draw on that entry's view-model store.
 */
package com.evdeto.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.colorResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

/** The nav host: it starts on main when an activation is stored, else on activation. */
@Composable
fun AppContent(app: PerimeterApp) {
    val nav = rememberNavController()
    // remember fixes the start destination for this composition, so a later activation or
    // deactivation moves the user by navigation and never changes the graph's start.
    val start = remember { if (app.configStore.isActivated) "main" else "activation" }
    val colors = lightColorScheme(
        primary = colorResource(R.color.perimeter_primary),
        secondary = colorResource(R.color.perimeter_accent),
        background = colorResource(R.color.perimeter_surface),
        surface = colorResource(R.color.perimeter_surface),
    )
    MaterialTheme(colorScheme = colors) {
        NavHost(nav, startDestination = start) {
            // Scoped to the activation entry, so a deactivation that replaces it starts afresh.
            composable("activation") { entry -> ActivationRoute(viewModel(entry), nav, entry) }
            composable("scanner") { entry ->
                val activation = remember(entry) { nav.getBackStackEntry("activation") }
                QrScannerRoute(viewModel(activation), nav, entry)
            }
            composable("main") { entry -> MainRoute(nav, entry) }
            composable("about") { entry -> AboutRoute(nav, app, entry) }
        }
    }
}
