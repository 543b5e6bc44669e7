package com.lanmevel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmevel.app.ui.navigation.AppRoutes
import com.lanmevel.app.ui.screens.OfflineRoutesScreen

/**
 * Contenu de la destination des itinéraires hors ligne.
 *
 * Reçoit deux callbacks de navigation : l'un ouvre le détail d'un itinéraire, l'autre sa trace.
 */
internal class OfflineRoutesRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Both callbacks take the same `routeId` and build their destination through `AppRoutes`.
        // Each call pushes a new entry above this list.
        OfflineRoutesScreen(
            onOpenRoute = { routeId -> navController.navigate(AppRoutes.routeDetail(routeId)) },
            onOpenTrace = { routeId -> navController.navigate(AppRoutes.routeTrace(routeId)) },
        )
    }
}
