package com.lanmevel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanmevel.app.data.routing.RoutePlannerRepository
import com.lanmevel.app.domain.model.GeoPointValue

/**
 * Searches places for the query's current value and replaces the stored results.
 */
internal suspend fun searchPlaces(context: Context, searchQuery: MutableState<String>, searchResults: MutableState<List<GeoPointValue>>) {
    // The repository is initialised on every call, before the search runs.
    RoutePlannerRepository.init(context)
    searchResults.value = RoutePlannerRepository.searchPlace(searchQuery.value)
}
