// Temporary stand-in for ui/LoopGeneratorRoute.kt until that file comes into the build (tools/excluded.txt).
package com.lanmevel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Suppress("UNUSED_PARAMETER")
internal class LoopGeneratorRoute(navController: NavHostController, plannerRestoreCachedRoute: MutableState<Boolean>, plannerReloadKey: MutableIntState) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) = Text("LoopGeneratorRoute: pending")
}
