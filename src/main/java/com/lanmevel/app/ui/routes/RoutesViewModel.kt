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

class RoutesViewModel(
    private val routeRepository: RouteRepository,
    private val initialSource: SourceFilter = SourceFilter.All,
) : ViewModel() {
    private val _uiState = MutableStateFlow<RoutesUiState>(RoutesUiState.Loading)
    val uiState: StateFlow<RoutesUiState> = _uiState.asStateFlow()

    private var allRoutes: List<Route> = emptyList()
    private var favoriteRouteIds: Set<String> = emptySet()
    private var offlineRouteIds: Set<String> = emptySet()

    init {
        loadRoutes()
        viewModelScope.launch {
            FavoritesRepository.observeFavorites().collect { ids ->
                favoriteRouteIds = ids
                // Outside Success the ids are only stored, and publish() picks them up once routes
                // arrive.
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

    fun updateSearch(value: String) = updateFilters { copy(query = value) }
    fun selectActivity(activity: ActivityFilter) = updateFilters { copy(activity = activity) }
    fun selectDistance(distance: DistanceFilter) = updateFilters { copy(distance = distance) }
    fun selectSource(source: SourceFilter) = updateFilters { copy(source = source) }
    fun selectSort(sort: SortOption) = updateFilters { copy(sort = sort) }
    fun resetFilters() = updateFilters { RoutesCatalogFilters() }
    fun toggleFavorite(routeId: String) {
        // The UI state is not changed here. The new set comes back through the observeFavorites
        // collector.
        FavoritesRepository.toggleFavorite(routeId)
    }

    private fun updateFilters(block: RoutesCatalogFilters.() -> RoutesCatalogFilters) {
        // Filter changes made during Loading, Empty or Error are dropped, not queued.
        val success = _uiState.value as? RoutesUiState.Success ?: return
        _uiState.value = success.copy(filters = success.filters.block()).filtered()
    }

    private fun publish() {
        // An empty result becomes Empty, not Success, so later favorite or offline updates leave
        // it unchanged.
        if (allRoutes.isEmpty()) {
            _uiState.value = RoutesUiState.Empty
            return
        }
        // Filters always restart from initialSource, so a reload drops any filters the user had
        // chosen.
        _uiState.value = RoutesUiState.Success(
            routes = allRoutes,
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
            // Both repositories are initialised here, before the view model exists, because its
            // init block starts collecting their flows at once. The application context keeps
            // these shared objects from holding an Activity.
            FavoritesRepository.init(context.applicationContext)
            OfflineRouteRepository.init(context.applicationContext)
            // modelClass is not checked, so this factory always builds a RoutesViewModel.
            return RoutesViewModel(routeRepository, initialSource) as T
        }
    }
}
