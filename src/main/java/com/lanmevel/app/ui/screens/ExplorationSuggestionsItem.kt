/*
 * Binds the exploration screen's state holders to ExplorationSuggestions. The displayed items and
 * the loading, error and message values flow down, while clicks write back into shared state or
 * call loadExploration to reload. Selecting an item only stores it in selected and leaves any
 * follow-up to code that observes that state.
 */
package com.lanmevel.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanmevel.app.data.remote.ExploreItemDto
import com.lanmevel.app.data.remote.ExploreResponseDto
import kotlinx.coroutines.CoroutineScope

internal class ExplorationSuggestionsItem(
    private val displayedItems: List<ExploreItemDto>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onOpenRoutes: () -> Unit,
    private val message: MutableState<String>,
    private val radiusKm: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val serviceUnavailable: MutableState<Boolean>,
    private val zone: MutableState<ExplorationZone>,
    private val payload: MutableState<ExploreResponseDto?>,
    private val filtersOpen: MutableState<Boolean>,
    private val selected: MutableState<ExploreItemDto?>,
    private val activity: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reload callback, rebuilt only when the scope or the context changes
        val retry = remember(scope, context) {
            {
                // The lambda passes the state holders themselves, not their values, so
                // loadExploration gets live holders rather than values read when the callback was
                // built.
                loadExploration(
                    scope,
                    loading,
                    message,
                    serviceUnavailable,
                    context,
                    zone,
                    radiusKm,
                    payload,
                    activity,
                )
            }
        }
        // Increasing the radius sets it to a fixed 20 km rather than adding to it, so from 5 it
        // jumps to 20 and from 50 it drops to 20.
        ExplorationSuggestions(
            items = displayedItems,
            message = message.value,
            radiusKm = radiusKm.intValue,
            isLoading = loading.value,
            serviceUnavailable = serviceUnavailable.value,
            onRetry = retry,
            onIncreaseRadius = { radiusKm.intValue = 20 },
            onViewFilters = { filtersOpen.value = true },
            onItemClick = { selected.value = it },
            onOpenRoutes = onOpenRoutes
        )
    }
}
