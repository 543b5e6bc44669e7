/*
 * Holds the catalogue's search text, filter choices and sort order. Every field defaults to the
 * unfiltered, relevance-sorted state.
 */
package com.lanmevel.app.ui.routes

/** Filtres du catalogue d'itinéraires. */
data class RoutesCatalogFilters(
    val search: String = "",
    val activity: ActivityFilter = ActivityFilter.All,
    val distance: DistanceFilter = DistanceFilter.All,
    val source: SourceFilter = SourceFilter.All,
    val sort: SortOption = SortOption.Relevance
) {
    /**
     * True when any field differs from its default, including a non-default sort. A search made
     * only of spaces counts as empty.
     */
    fun hasActiveFilters(): Boolean =
        search.isNotBlank() ||
            activity != ActivityFilter.All ||
            distance != DistanceFilter.All ||
            source != SourceFilter.All ||
            sort != SortOption.Relevance
}
