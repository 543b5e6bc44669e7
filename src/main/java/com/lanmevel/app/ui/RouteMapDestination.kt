/*
 * Hosts the route map screen as a navigation destination. A route id from the screen goes to the
 * route detail or route follow path built by AppRoutes, and the back stack entry is not read.
 */
package com.lanmevel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lanmevel.app.ui.navigation.AppRoutes
import com.lanmevel.app.ui.screens.RouteMapScreen

internal class RouteMapDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(
        @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry
    ) {
        // Both callbacks push a new entry with plain navigate, unlike the top-level switch that
        // the exploration destination uses for the planner.
        RouteMapScreen(
            onRouteDetail = { routeId -> navController.navigate(AppRoutes.routeDetail(routeId)) },
            onRouteFollow = { routeId -> navController.navigate(AppRoutes.routeFollow(routeId)) }
        )
    }
}
