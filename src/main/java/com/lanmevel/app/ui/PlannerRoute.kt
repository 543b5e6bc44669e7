package com.lanmevel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmevel.app.ui.screens.RoutePlannerScreen

/**
 * Contenu de la destination du planificateur.
 *
 * Transmet à `RoutePlannerScreen` la clé de rechargement et l'indicateur de restauration de
 * l'itinéraire en cache, ainsi que les callbacks ouvrant l'écran Chemin Libre+ et le générateur
 * de boucles.
 */
internal class PlannerRoute(
    private val navController: NavHostController,
    private val plannerReloadKey: MutableIntState,
    private val plannerRestoreCachedRoute: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Reading both states inside the composable makes this destination recompose when the loop
        // generator's back action increments the key or sets the restore flag.
        val reloadKey = plannerReloadKey.intValue
        val restoreCachedRoute = plannerRestoreCachedRoute.value
        // Both callbacks push a new entry above the planner on the back stack.
        RoutePlannerScreen(
            reloadKey = reloadKey,
            restoreCachedRoute = restoreCachedRoute,
            onOpenPlus = { navController.navigate("chemin-libre-plus") },
            onOpenLoop = { navController.navigate("loop-generator") },
        )
    }
}
