/*
 * Hosts the route trace screen for the routeId argument, empty when missing. Back pops one entry
 * and returns to the screen that pushed it, such as route detail.
 */
package com.lanmevel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmevel.app.ui.screens.RouteTraceScreen

internal class RouteTraceDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        RouteTraceScreen(
            routeId = entry.arguments?.getString("routeId") ?: "",
            onBack = { navController.popBackStack() },
        )
    }
}
