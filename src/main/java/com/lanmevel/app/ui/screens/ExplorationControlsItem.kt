/*
 * Bridges the shared exploration state to ExplorationControls inside a lazy list: current values
 * flow down, and each change callback writes straight back into the holders the caller owns.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ExplorationControlsItem(
    private val radiusKm: MutableIntState,
    private val activity: MutableState<String>,
    private val filter: MutableState<String>,
    private val filtersOpen: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // The filter is never edited here; the click only flags the filter panel as open.
        ExplorationControls(
            radiusKm = radiusKm.intValue,
            activity = activity.value,
            filter = filter.value,
            onRadiusChange = { radiusKm.intValue = it },
            onActivityChange = { activity.value = it },
            onFiltersClick = { filtersOpen.value = true }
        )
    }
}
