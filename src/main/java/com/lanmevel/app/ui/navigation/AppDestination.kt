/*
 * Lists five app destinations, each pairing one AppRoutes constant with a French label, a filled
 * Material icon and an optional set of other route patterns grouped under it.
 */
package com.lanmevel.app.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Route
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * relatedRoutes holds extra route patterns, including templates such as route/{routeId}, that
 * count as part of the destination; it defaults to empty.
 */
enum class AppDestination(
    val route: String,
    val label: String,
    val icon: ImageVector,
    val relatedRoutes: Set<String> = emptySet(),
) {
    Home(AppRoutes.Home, "Accueil", Icons.Filled.Home),
    Explore(
        AppRoutes.Explore,
        "Explorer",
        Icons.Filled.Explore,
        setOf(
            AppRoutes.Exploration,
            AppRoutes.Routes,
            AppRoutes.RoutesFavorites,
            AppRoutes.Map,
            AppRoutes.Community,
            AppRoutes.Surprise,
            AppRoutes.Events,
            AppRoutes.EventDetail,
            AppRoutes.RouteDetail,
            AppRoutes.RouteTrace,
            AppRoutes.OfflineRoutes,
        ),
    ),
    Planner(AppRoutes.Planner, "Planifier", Icons.Filled.Route, setOf(AppRoutes.LoopGenerator)),
    Create(AppRoutes.Record, "Creer", Icons.Filled.AddCircle),
    /**
     * OfflineRoutes is also in Explore's set, so one route can fall under two destinations.
     */
    Account(
        AppRoutes.Account,
        "Mon espace",
        Icons.Filled.AccountCircle,
        setOf(AppRoutes.LanmeVelPlus, AppRoutes.OfflineRoutes),
    ),
}
