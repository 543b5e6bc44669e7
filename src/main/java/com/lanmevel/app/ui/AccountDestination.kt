/*
 * Shows the account screen as a navigation destination and turns each of its four callbacks into a
 * navigate call with a fixed route string, for premium, community, favorites and offline routes.
 */
package com.lanmevel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lanmevel.app.ui.screens.AccountScreen

internal class AccountDestination(
    private val navController: NavHostController
) {
    /**
     * The back stack entry is ignored because the account screen takes no route arguments.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(
        @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry
    ) {
        AccountScreen(
            onOpenPremium = { navController.navigate("chemin-libre-plus") },
            onOpenCommunity = { navController.navigate("community") },
            onOpenFavorites = { navController.navigate("routes/favorites") },
            onOpenOffline = { navController.navigate("routes/offline") }
        )
    }
}
