/*
 * Shows the main screen with a view model from viewModel(), and pushes the about route when about
 * is chosen.
 */
package com.evdeto.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evdeto.app.ui.main.MainScreen
import com.evdeto.app.ui.main.MainViewModel

@Composable
internal fun AnimatedContentScope.MainRoute(
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    // The instance is scoped to the current owner, so recomposition reuses it.
    val vm: MainViewModel = viewModel()

    MainScreen(
        vm = vm,
        onAbout = { nav.navigate("about") },
    )
}
