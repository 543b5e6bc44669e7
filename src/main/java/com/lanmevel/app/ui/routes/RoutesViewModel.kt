/*
 * Loads the route catalog once from the repository and exposes it as a StateFlow of Loading,
 * Error, Empty or Success, then narrows and orders it on the device as filters change. Favorite
 * and offline id sets come from two observed repositories and are cached in fields, so a later
 * publish includes them, and each update re-runs filtered() on the current Success. Filter calls
 * are ignored until a Success exists. filtered() chains the search, activity, distance and source
 * checks over the full list and sorts the survivors with a comparator picked by the sort option,
 * comparing accent-free lowercase text.
 */
package com.lanmevel.app.ui.routes

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lanmevel.app.data.favorites.FavoritesRepository
import com.lanmevel.app.data.offline.OfflineRouteRepository
import com.lanmevel.app.data.repository.RouteRepository
import com.lanmevel.app.domain.model.Route
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import com.lanmevel.app.domain.model.ActivityType
import com.lanmevel.app.domain.model.RouteOrigin
import java.text.Normalizer
import java.util.Locale

class RoutesViewModel(
    private val routeRepository: RouteRepository,
    private val initialSource: SourceFilter = SourceFilter.All,
) : ViewModel() {
    private val _uiState = MutableStateFlow<RoutesUiState>(RoutesUiState.Loading)
    val uiState: StateFlow<RoutesUiState> = _uiState.asStateFlow()

    private var allRoutes: List<Route> = emptyList()
    /**
     * Kept outside the state so that a reload, or a first Success that arrives after the ids,
     * still carries the latest favorite and offline sets.
     */
    private var favoriteRouteIds: Set<String> = emptySet()
    private var offlineRouteIds: Set<String> = emptySet()

    init {
        loadRoutes()
        viewModelScope.launch {
            FavoritesRepository.observeFavorites().collect { ids ->
                favoriteRouteIds = ids
                // Before routes load, the ids are only stored in the field, and publish() picks
                // them up later.
                val success = _uiState.value as? RoutesUiState.Success ?: return@collect
                _uiState.value = success.copy(favoriteRouteIds = ids).filtered()
            }
        }
        viewModelScope.launch {
            OfflineRouteRepository.observeOfflineRoutes().collect { ids ->
                offlineRouteIds = ids
                val success = _uiState.value as? RoutesUiState.Success ?: return@collect
                _uiState.value = success.copy(offlineRouteIds = ids).filtered()
            }
        }
    }

    fun loadRoutes() {
        // Setting Loading first makes filter calls return early during a reload, and publish()
        // then rebuilds the filters from initialSource, dropping any the user had chosen.
        _uiState.value = RoutesUiState.Loading
        viewModelScope.launch {
            routeRepository.getRoutes()
                .onSuccess {
                    allRoutes = it
                    publish()
                }
                .onFailure { exception ->
                    _uiState.value = RoutesUiState.Error(
                        exception.message ?: "Impossible de charger les parcours."
                    )
                }
        }
    }

    fun updateSearch(value: String) = updateFilters { copy(search = value) }
    fun selectActivity(activity: ActivityFilter) = updateFilters { copy(activity = activity) }
    fun selectDistance(distance: DistanceFilter) = updateFilters { copy(distance = distance) }
    fun selectSource(source: SourceFilter) = updateFilters { copy(source = source) }
    fun selectSort(sort: SortOption) = updateFilters { copy(sort = sort) }
    /**
     * The lambda ignores its receiver, so the source comes from the constructor defaults rather
     * than initialSource.
     */
    fun resetFilters() = updateFilters { RoutesCatalogFilters() }
    fun toggleFavorite(routeId: String) {
        // Only writes to the repository; the visible change comes back through the
        // observeFavorites collector in init.
        FavoritesRepository.toggleFavorite(routeId)
    }

    private fun updateFilters(block: RoutesCatalogFilters.() -> RoutesCatalogFilters) {
        val success = _uiState.value as? RoutesUiState.Success ?: return
        _uiState.value = success.copy(filters = success.filters.block()).filtered()
    }

    private fun publish() {
        // Empty means the repository returned no routes at all; filters that match nothing keep
        // Success with resultCount 0.
        if (allRoutes.isEmpty()) {
            _uiState.value = RoutesUiState.Empty
            return
        }
        _uiState.value = RoutesUiState.Success(
            allRoutes = allRoutes,
            filters = RoutesCatalogFilters(source = initialSource),
            favoriteRouteIds = favoriteRouteIds,
            offlineRouteIds = offlineRouteIds,
        ).filtered()
    }

    class Factory(
        private val routeRepository: RouteRepository,
        private val context: Context,
        private val initialSource: SourceFilter = SourceFilter.All,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Both singletons are set up before the view model is built, because its init block
            // starts observing them at once.
            FavoritesRepository.init(context.applicationContext)
            OfflineRouteRepository.init(context.applicationContext)
            // Returns a RoutesViewModel whatever modelClass was requested.
            return RoutesViewModel(routeRepository, initialSource) as T
        }
    }
}

internal fun RoutesUiState.Success.filtered(): RoutesUiState.Success {
    val tokens = filters.search.normalizedTokens()
    val filteredRoutes = allRoutes
        .asSequence()
        .filter { route -> route.matchesSearch(tokens) }
        .filter { route -> route.matchesActivity(filters.activity) }
        .filter { route -> route.matchesDistance(filters.distance) }
        .filter { route -> route.matchesSource(filters.source, favoriteRouteIds) }
        .toList()
        .sortedWith(routeComparator(filters, tokens))

    return copy(
        visibleRoutes = filteredRoutes,
        availableActivities = ActivityFilter.defaultsFor(allRoutes),
        resultCount = filteredRoutes.size,
    )
}

private fun Route.matchesSearch(tokens: List<String>): Boolean {
    // With no search text every route matches.
    if (tokens.isEmpty()) return true
    val haystack = listOfNotNull(
        title,
        location.city,
        location.department,
        location.region,
        location.country,
        location.startLabel,
        slug,
    )
        .joinToString(" ")
        .normalized()
    // Every token must appear as a substring somewhere in the joined fields, possibly in different
    // fields: "annecy lac" matches a title "Lac" in the city "Annecy".
    return tokens.all { token -> haystack.contains(token) }
}

private fun Route.matchesActivity(filter: ActivityFilter): Boolean = when (filter) {
    ActivityFilter.All -> true
    is ActivityFilter.Specific -> filter.activity in activities
}

private fun Route.matchesDistance(filter: DistanceFilter): Boolean {
    // A route without a distance passes only the All filter.
    val km = distanceKm ?: return filter == DistanceFilter.All
    val minOk = filter.minKm?.let { min -> km >= min } ?: true
    // The minimum is inclusive and the maximum exclusive, so 10 km falls in a 10–20 band but not
    // in a 0–10 one.
    val maxOk = filter.maxKmExclusive?.let { max -> km < max } ?: true
    return minOk && maxOk
}

private fun Route.matchesSource(
    filter: SourceFilter,
    favoriteRouteIds: Set<String>,
): Boolean = when (filter) {
    SourceFilter.All -> true
    SourceFilter.Tested -> origin == RouteOrigin.LanmeVel
    SourceFilter.OpenData -> origin == RouteOrigin.OpenData
    SourceFilter.Favorites -> id in favoriteRouteIds
}

private fun routeComparator(
    filters: RoutesCatalogFilters,
    tokens: List<String>,
): Comparator<Route> = when (filters.sort) {
    // Higher score comes first, then the lower origin rank, then the normalized title.
    SortOption.Relevance -> compareByDescending<Route> { route -> route.searchScore(tokens) }
        .thenBy { route -> route.originRank() }
        .thenBy { route -> route.title.normalized() }
    // Unknown distances become MAX_VALUE here and -1.0 in the descending case, so they sort last
    // either way.
    SortOption.RouteDistanceAsc -> compareBy<Route> { route -> route.distanceKm ?: Double.MAX_VALUE }
        .thenBy { route -> route.title.normalized() }
    SortOption.RouteDistanceDesc -> compareByDescending<Route> { route -> route.distanceKm ?: -1.0 }
        .thenBy { route -> route.title.normalized() }
    SortOption.NameAsc -> compareBy<Route> { route -> route.title.normalized() }
}

// Weights title matches above city and department matches; routes tested by Chemin Libre get a small boost.
private fun Route.searchScore(tokens: List<String>): Int {
    // Without tokens the score only separates LanmeVel routes (2) from the rest (0).
    if (tokens.isEmpty()) return if (origin == RouteOrigin.LanmeVel) 2 else 0
    val title = title.normalized()
    val city = (location.city ?: "").normalized()
    val department = (location.department ?: "").normalized()
    // Each token takes the first branch that matches, and an unmatched token still adds 1. For
    // tokens "lac" and "annecy" against the title "lac d'annecy", "lac" is a prefix (60) and
    // "annecy" is contained (40), for 100, plus 4 for a LanmeVel route.
    val score = tokens.sumOf { token ->
        when {
            title == token -> 80
            title.startsWith(token) -> 60
            title.contains(token) -> 40
            city.contains(token) -> 24
            department.contains(token) -> 16
            else -> 1
        }.toInt()
    }
    val originBoost = if (origin == RouteOrigin.LanmeVel) 4 else 0
    return score + originBoost
}

/**
 * Used only as the tie-break after search score in Relevance sorting.
 */
private fun Route.originRank(): Int = when (origin) {
    RouteOrigin.LanmeVel -> 0
    RouteOrigin.Community -> 1
    RouteOrigin.OpenData -> 2
    RouteOrigin.Unknown -> 3
}

/**
 * Splits on single spaces and drops blank pieces, so repeated spaces yield no empty tokens.
 */
private fun String.normalizedTokens(): List<String> = normalized()
    .split(" ")
    .filter { it.isNotBlank() }

// Strips accents, lowercases and trims so that searches ignore diacritics and case.
private fun String.normalized(): String = Normalizer.normalize(this, Normalizer.Form.NFD)
    .replace(Regex("\\p{Mn}+"), "")
    .lowercase(Locale.FRANCE)
    .trim()

/**
 * Because the when is exhaustive, adding an ActivityType stops this from compiling until it has a
 * label.
 */
internal fun ActivityType.toCatalogLabel(): String = when (this) {
    ActivityType.Vtt -> "VTT"
    ActivityType.Hiking -> "Randonnee"
    ActivityType.Walking -> "Marche"
    ActivityType.Running -> "Course"
    ActivityType.Trail -> "Trail"
    ActivityType.Gravel -> "Gravel"
    ActivityType.Bikepacking -> "Bikepacking"
    ActivityType.Other -> "Autre"
}
