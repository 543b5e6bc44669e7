/*
 * Hosts the events list screen as a destination and turns event and route taps into navigation to
 * paths built by AppRoutes.eventDetail and AppRoutes.routeDetail.
 */
package com.lanmevel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lanmevel.app.ui.navigation.AppRoutes
import com.lanmevel.app.ui.screens.EventsScreen

internal class EventsDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(
        @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry
    ) {
        // Ids go on exactly as the screen gives them, and AppRoutes builds the path strings.
        EventsScreen(
            onEventClick = { eventId -> navController.navigate(AppRoutes.eventDetail(eventId)) },
            onRouteClick = { routeId -> navController.navigate(AppRoutes.routeDetail(routeId)) }
        )
    }
}
