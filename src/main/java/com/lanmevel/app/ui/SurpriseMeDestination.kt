/*
 * Shows the surprise-me screen and maps its three callbacks to navigation. Route detail and route
 * follow are opened by route id, and the planner is opened as a top-level destination. Before
 * opening the planner, it writes to two state holders passed in by the caller.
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
import com.lanmevel.app.ui.screens.SurpriseMeScreen

/**
 * Both state holders belong to the caller and are changed here, so any code that holds the same
 * instances sees the new values.
 */
internal class SurpriseMeDestination(
    private val navController: NavHostController,
    private val plannerRestoreCachedRoute: MutableState<Boolean>,
    private val plannerReloadKey: MutableIntState
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Opening the planner clears the restore flag and then raises the reload key by one, for
        // example from 3 to 4. Both writes happen before navigation starts.
        SurpriseMeScreen(
            onOpenRoute = { routeId -> navController.navigate(AppRoutes.routeDetail(routeId)) },
            onOpenFollow = { routeId -> navController.navigate(AppRoutes.routeFollow(routeId)) },
            onOpenPlanner = {
                plannerRestoreCachedRoute.value = false
                plannerReloadKey.value += 1
                navController.navigateTopLevelRoute(AppDestination.Planner.route, false)
            }
        )
    }
}
