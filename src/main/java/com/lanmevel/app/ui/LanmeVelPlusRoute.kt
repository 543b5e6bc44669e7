package com.lanmevel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmevel.app.ui.screens.LanmeVelPlusScreen

/**
 * Contenu de la destination `"chemin-libre-plus"`.
 *
 * Ouverte depuis le planificateur. Le bouton retour dépile la pile de navigation.
 */
internal class LanmeVelPlusRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Back only pops this entry. The planner's reload key and restore flag are left untouched
        // on this path.
        LanmeVelPlusScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
