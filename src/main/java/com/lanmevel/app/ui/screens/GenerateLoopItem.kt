/*
 * Holds the loop generator's shared Compose state and renders the generate button with an optional
 * status line under it. Pressing the button passes every state holder, the scope and the context
 * to generateLoop. The button is disabled while loading is true. A non-null message appears below
 * as warning text.
 */
package com.lanmevel.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmevel.app.data.loops.LoopGenerationResult
import com.lanmevel.app.data.loops.LoopLevel
import com.lanmevel.app.data.loops.LoopTargetMode
import com.lanmevel.app.domain.model.GeoPointValue
import com.lanmevel.app.domain.model.NavigationActivity
import com.lanmevel.app.domain.model.RoutePreference
import com.lanmevel.app.ui.components.CheminColors
import com.lanmevel.app.ui.components.PrimaryCheminButton
import kotlinx.coroutines.CoroutineScope

@Suppress("LongParameterList")
internal class GenerateLoopItem(
    private val scope: CoroutineScope,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val selectedIndex: MutableIntState,
    private val start: MutableState<GeoPointValue?>,
    private val activity: MutableState<NavigationActivity>,
    private val preference: MutableState<RoutePreference>,
    private val mode: MutableState<LoopTargetMode>,
    private val distanceKm: MutableState<Double>,
    private val durationMinutes: MutableIntState,
    private val level: MutableState<LoopLevel>,
    private val result: MutableState<LoopGenerationResult?>,
) {
    @Composable
    fun Content(item: LazyItemScope) {
        // Reading loading here ties the button's enabled flag to recomposition when loading
        // changes.
        val isLoading = loading.value
        // The lambda captures the state holders, not their values, so each press reads whatever
        // the inputs hold at that moment even though it is rebuilt only when scope or context
        // change.
        val generateAction = remember(scope, context) { { generateLoop(scope, loading, message, selectedIndex, start, activity, preference, mode, distanceKm, durationMinutes, level, context, result) } }

        PrimaryCheminButton("GENERER MA BOUCLE", generateAction, minHeight = 64.dp, enabled = !isLoading)
        // A null message draws nothing, but an empty string still adds a padded empty Text.
        message.value?.let {
            Text(it, color = CheminColors.warning, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        }
    }

}
