/*
 * Links the about screen to navigation: back pops one entry, and deactivating clears the stored
 * configuration before opening activation.
 */
package com.evdeto.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evdeto.app.ui.about.AboutScreen

@Composable
internal fun AnimatedContentScope.AboutRoute(
    nav: NavHostController,
    app: PerimeterApp,
    entry: NavBackStackEntry,
) {
    AboutScreen(
        onBack = { nav.popBackStack() },
        onDeactivate = {
            app.configStore.clear()
            nav.navigate("activation") {
                // Popping up to 0 inclusively empties the whole back stack, so back cannot reach
                // earlier screens.
                popUpTo(0) { inclusive = true }
            }
        },
    )
}
