/*
 * Shows the routes list restricted to flagged routes, and a tap on a route navigates to that
 * route's detail destination built by AppRoutes.routeDetail.
 */
package com.lanmevel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmevel.app.ui.navigation.AppRoutes
import com.lanmevel.app.ui.screens.RoutesScreen

/**
 * Même écran `RoutesScreen` que `RoutesRoute`, avec `flaggedOnly = true`.
 */
internal class RoutesFlaggedRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A plain navigate call pushes the detail destination onto the back stack, so going back
        // returns to this flagged-only list.
        RoutesScreen(
            navigateToRouteDetail = { routeId -> navController.navigate(AppRoutes.routeDetail(routeId)) },
            flaggedOnly = true,
        )
    }
}
