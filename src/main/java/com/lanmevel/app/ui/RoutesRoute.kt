package com.lanmevel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmevel.app.ui.navigation.AppRoutes
import com.lanmevel.app.ui.screens.RoutesScreen

/**
 * Contenu de la destination du catalogue des itinéraires.
 *
 * Un clic sur un itinéraire ouvre son détail. `flaggedOnly` garde ici sa valeur par défaut ;
 * l'usage `true` se trouve dans `RoutesFlaggedRoute`.
 */
internal class RoutesRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Each click pushes a new detail entry, so back returns to this catalogue. `flaggedOnly`
        // is omitted, so the screen's default applies.
        RoutesScreen(
            navigateToRouteDetail = { routeId -> navController.navigate(AppRoutes.routeDetail(routeId)) },
        )
    }
}
