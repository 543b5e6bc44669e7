/*
 * Hosts the record-route screen. When the screen hands back an active tracking session, this sends
 * the user to follow that session's route.
 */
package com.lanmevel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmevel.app.domain.model.TrackingSessionSnapshot
import com.lanmevel.app.ui.navigation.AppRoutes
import com.lanmevel.app.ui.screens.RecordRouteScreen

internal class RecordRouteDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A null, blank or record-prefixed routeId becomes null in the takeIf, so nothing happens.
        // For example, "record-42" is dropped, while "abc" navigates to
        // AppRoutes.routeFollow("abc") as single top.
        RecordRouteScreen(
            onUseActiveSession = { activeSession: TrackingSessionSnapshot ->
                // Recording-only sessions ("record-" ids) have no route to follow
                activeSession.routeId
                    ?.takeIf { it.isNotBlank() && !it.startsWith("record-") }
                    ?.let { routeId ->
                        navController.navigate(AppRoutes.routeFollow(routeId)) { launchSingleTop = true }
                    }
            },
        )
    }
}
