/*
 * Represents the routes screen as one of four states: loading, empty, an error message, or a
 * loaded catalog with its filters and saved route ids.
 */
package com.lanmevel.app.ui.routes

import com.lanmevel.app.domain.model.Route

sealed interface RoutesUiState {
    data object Loading : RoutesUiState

    /**
     * Defaults chain in order: visibleRoutes falls back to allRoutes, then resultCount to its
     * size.
     */
    data class Success(
        val allRoutes: List<Route>,
        val filters: RoutesCatalogFilters,
        val favoriteRouteIds: Set<String> = emptySet(),
        val offlineRouteIds: Set<String> = emptySet(),
        val visibleRoutes: List<Route> = allRoutes,
        val availableActivities: List<ActivityFilter> = ActivityFilter.defaultsFor(allRoutes),
        val resultCount: Int = visibleRoutes.size,
    ) : RoutesUiState {
        /**
         * Body properties are computed at construction and left out of equals and copy.
         */
        val totalCount: Int = allRoutes.size
        val hasActiveFilters: Boolean = filters.hasActiveFilters()
    }

    data object Empty : RoutesUiState

    data class Error(val message: String) : RoutesUiState
}
