/*
 * Hosts the exploration screen and maps its callbacks to navigation. The route list, route detail
 * and route follow callbacks use plain navigate calls. Opening the planner first writes two state
 * holders shared with the creator of this object, then switches to the planner's top-level route.
 */
package com.lanmevel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lanmevel.app.ui.navigation.AppDestination
import com.lanmevel.app.ui.navigation.AppRoutes
import com.lanmevel.app.ui.screens.ExplorationScreen

/**
 * The caller owns both state holders and this class only writes them. Each planner opening sets
 * the flag to true and raises the key, for example from 3 to 4, so every opening gives a new key
 * even if the flag was already true.
 */
internal class ExplorationDestination(
    private val navController: NavHostController,
    private val plannerRestoreCachedRoute: MutableState<Boolean>,
    private val plannerReloadKey: MutableIntState
) {
    @Composable
    operator fun AnimatedContentScope.invoke(
        @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry
    ) {
        // Both state writes come before navigateTopLevelRoute, so they are already set when the
        // planner navigation is requested.
        ExplorationScreen(
            onRoutes = { navController.navigate("routes") },
            onRouteDetail = { routeId -> navController.navigate(AppRoutes.routeDetail(routeId)) },
            onRouteFollow = { routeId -> navController.navigate(AppRoutes.routeFollow(routeId)) },
            onOpenPlanner = {
                // Open the planner on the route just calculated and cached
                plannerRestoreCachedRoute.value = true
                plannerReloadKey.intValue += 1
                navController.navigateTopLevelRoute(AppDestination.Planner.route, false)
            }
        )
    }
}
