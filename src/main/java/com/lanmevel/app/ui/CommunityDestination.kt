/*
 * Shows the community screen for a navigation destination and turns its two open callbacks into
 * navigation to the routes and map screens.
 */
package com.lanmevel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmevel.app.ui.screens.CommunityScreen

internal class CommunityDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Each callback navigates by a plain string route on the shared controller, so these
        // strings must match routes registered in the graph.
        CommunityScreen(
            onOpenRoutes = { navController.navigate("routes") },
            onOpenMap = { navController.navigate("map") }
        )
    }
}
