package com.lanmevel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmevel.app.ui.navigation.AppDestination
import com.lanmevel.app.ui.screens.LoopGeneratorScreen

/**
 * Contenu de la destination `"loop-generator"`.
 *
 * Le bouton retour demande la restauration de l'itinéraire en cache, incrémente la clé de
 * rechargement du planificateur puis revient à la destination du planificateur.
 */
internal class LoopGeneratorRoute(
    private val navController: NavHostController,
    private val plannerRestoreCachedRoute: MutableState<Boolean>,
    private val plannerReloadKey: MutableIntState,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The flag and the incremented key are written before navigating, so the planner sees the
        // new values when it composes again. Incrementing means each back press gives a key the
        // planner has not seen before.
        LoopGeneratorScreen(
            onBack = {
                plannerRestoreCachedRoute.value = true
                plannerReloadKey.intValue = plannerReloadKey.intValue + 1
                navController.navigateTopLevelRoute(AppDestination.Planner.route, false)
            },
        )
    }
}
