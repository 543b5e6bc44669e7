/*
 * Wraps the explorer hub screen as a navigation destination and turns each of its five open
 * callbacks into a navigate call to a fixed route string.
 */
package com.lanmevel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmevel.app.ui.screens.ExplorerHubScreen

internal class ExplorerHubDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // No options are set, so each call pushes a new entry above the hub and Back returns here.
        ExplorerHubScreen(
            onOpenAround = { navController.navigate("exploration") },
            onOpenRoutes = { navController.navigate("routes") },
            onOpenMap = { navController.navigate("map") },
            onOpenCommunity = { navController.navigate("community") },
            onOpenEvents = { navController.navigate("events") },
        )
    }
}
