/*
 * Shows the QR scanner and pops back to the previous entry after a scan or on back, so the scanner
 * does not stay on the stack.
 */
package com.evdeto.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evdeto.app.ui.activation.ActivationViewModel
import com.evdeto.app.ui.activation.QrScannerScreen

/**
 * The code reaches the view model before the pop, so it is set before the earlier route shows
 * again.
 */
@Composable
internal fun AnimatedContentScope.QrScannerRoute(
    vm: ActivationViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    // Hands the scanned code to the activation view model, then returns
    QrScannerScreen(
        onCodeScanned = { code ->
            vm.onCodeScanned(code)
            nav.popBackStack()
        },
        onBack = { nav.popBackStack() },
    )
}
