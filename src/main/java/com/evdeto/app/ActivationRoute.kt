/*
 * Links the activation screen to navigation: success opens the main route, and the scan action
 * pushes the scanner route on top of activation.
 */
package com.evdeto.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evdeto.app.ui.activation.ActivationScreen
import com.evdeto.app.ui.activation.ActivationViewModel

@Composable
internal fun AnimatedContentScope.ActivationRoute(
    vm: ActivationViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    ActivationScreen(
        vm,
        onActivated = {
            nav.navigate("main") {
                // Activation is removed from the stack, so pressing back on main does not return
                // to it.
                popUpTo("activation") { inclusive = true }
            }
        },
        onScanQr = {
            nav.navigate("scanner")
        },
    )
}
