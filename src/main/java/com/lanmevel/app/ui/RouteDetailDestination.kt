/*
 * Hosts the route detail screen for the routeId argument, using an empty string when it is
 * missing. It sends its two start actions to the trace or follow screens.
 */
package com.lanmevel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmevel.app.ui.navigation.AppRoutes
import com.lanmevel.app.ui.screens.RouteDetailScreen

internal class RouteDetailDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both actions push on top of detail without popping, so Back returns here. The id comes
        // from the screen's callback, not from the argument.
        RouteDetailScreen(
            routeId = entry.arguments?.getString("routeId") ?: "",
            onStartTrace = { id -> navController.navigate(AppRoutes.routeTrace(id)) },
            onStartFollow = { id -> navController.navigate(AppRoutes.routeFollow(id)) },
        )
    }
}
