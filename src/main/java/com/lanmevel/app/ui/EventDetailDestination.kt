/*
 * Shows one event's detail screen: reads the event id from the back stack entry, pops the back
 * stack on back, and goes to a route's detail through AppRoutes.routeDetail.
 */
package com.lanmevel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lanmevel.app.ui.navigation.AppRoutes
import com.lanmevel.app.ui.screens.EventDetailScreen

internal class EventDetailDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // If the entry has no arguments or no eventId string, an empty id is passed on instead of
        // null.
        val eventId = entry.arguments?.getString("eventId") ?: ""
        EventDetailScreen(
            eventId = eventId,
            onBack = { navController.popBackStack() },
            onRouteClick = { routeId -> navController.navigate(AppRoutes.routeDetail(routeId)) }
        )
    }
}
