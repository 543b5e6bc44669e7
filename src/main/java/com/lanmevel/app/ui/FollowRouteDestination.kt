/*
 * Hosts the route-following screen for the routeId argument, which is an empty string when
 * missing. Its three exits map to navigation: finishing pops one entry, opening a session jumps to
 * route detail, and going home returns to the start destination.
 */
package com.lanmevel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmevel.app.ui.navigation.AppDestination
import com.lanmevel.app.ui.navigation.AppRoutes
import com.lanmevel.app.ui.screens.FollowRouteScreen

internal class FollowRouteDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        FollowRouteScreen(
            routeId = entry.arguments?.getString("routeId") ?: "",
            onFinished = { navController.popBackStack() },
            onOpenSession = { routeId ->
                navController.navigate(AppRoutes.routeDetail(routeId)) {
                    // Pops entries above "routes" but keeps it, since inclusive is false by
                    // default, so Back from detail lands on routes and not on this follow screen.
                    popUpTo("routes")
                    // Does not stack a second copy if the same destination is already on top after
                    // the pop.
                    launchSingleTop = true
                }
            },
            onGoHome = {
                navController.navigate(AppDestination.Home.route) {
                    // Clears back to the graph's start destination so Home is not stacked over the
                    // follow flow.
                    popUpTo(navController.graph.startDestinationId)
                    launchSingleTop = true
                }
            },
        )
    }
}
