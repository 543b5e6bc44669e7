/*
 * Checks the pure filtering rules of RoutesUiState.Success.filtered over four fixed routes, with
 * no Android runtime. The rules covered are accent- and case-insensitive token search with
 * ranking, distance buckets, source and activity filters, sort orders with unknown distances last,
 * and result counts. Each test builds filters, filters the fixed list and compares the visible
 * route ids.
 */
package com.lanmevel.app.ui.routes

import com.lanmevel.app.domain.model.ActivityType
import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.domain.model.RouteLocation
import com.lanmevel.app.domain.model.RouteOrigin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RoutesCatalogRulesTest {
    /**
     * Only id, title, origin, city, distance in km and activities vary; every other positional
     * argument is null or empty.
     */
    private fun route(id: String, title: String, km: Double?, origin: RouteOrigin, city: String? = null, vararg activities: ActivityType) =
        Route(
            id, title, null, null, origin, null, null, RouteLocation(city, null, null, null, null, null, null),
            km, null, null, activities.toList(), emptyList(), null, null, null, null, null, null, null, null,
        )

    /**
     * Route "4" has a null distance, which exercises the unknown-distance rules.
     */
    private val routes = listOf(
        route("1", "Boucle du Boisvinet", 8.8, RouteOrigin.LanmeVel, "Mer", ActivityType.Hiking),
        route("2", "Sentier de Mer", 10.0, RouteOrigin.OpenData, "Suevres", ActivityType.Walking),
        route("3", "Élan des Chênes", 20.0, RouteOrigin.Community, "Mer", ActivityType.Vtt),
        route("4", "Abbaye", null, RouteOrigin.OpenData, "Blois", ActivityType.Walking),
    )

    private fun visible(filters: RoutesCatalogFilters, favorites: Set<String> = emptySet()) =
        RoutesUiState.Success(routes, filters, favoriteRouteIds = favorites).filtered().visibleRoutes.map { it.id }

    @Test
    fun searchIgnoresAccentsAndCaseAndNeedsEveryToken() {
        // "elan CHENES" matches "Élan des Chênes" only once accents and case are folded. "elan
        // blois" matches nothing because no single route has both tokens.
        assertEquals(listOf("3"), visible(RoutesCatalogFilters(search = "elan CHENES")))
        assertEquals(emptyList<String>(), visible(RoutesCatalogFilters(search = "elan blois")))
        // A title match ranks above a city match; the tested route gets the origin boost.
        assertEquals(listOf("2", "1", "3"), visible(RoutesCatalogFilters(search = "mer")))
    }

    @Test
    fun distanceBucketsIncludeTheirMinimumAndDropUnknownDistances() {
        // 8.8 km is Short, 10.0 is Medium (buckets include their minimum) and 20.0 is Long. Route
        // 4, with no distance, appears only under All.
        assertEquals(listOf("1"), visible(RoutesCatalogFilters(distance = DistanceFilter.Short)))
        assertEquals(listOf("2"), visible(RoutesCatalogFilters(distance = DistanceFilter.Medium)))
        assertEquals(listOf("3"), visible(RoutesCatalogFilters(distance = DistanceFilter.Long)))
        assertEquals(4, visible(RoutesCatalogFilters(distance = DistanceFilter.All)).size)
    }

    @Test
    fun sourceAndActivityFilters() {
        assertEquals(listOf("1"), visible(RoutesCatalogFilters(source = SourceFilter.Tested)))
        // Compared as sets because the order of the two open-data routes is not asserted.
        assertEquals(setOf("2", "4"), visible(RoutesCatalogFilters(source = SourceFilter.OpenData)).toSet())
        assertEquals(listOf("3"), visible(RoutesCatalogFilters(source = SourceFilter.Favorites), favorites = setOf("3")))
        // The filter comes from defaultsFor(routes) by its "Marche" label and keeps the Walking
        // routes 2 and 4.
        val walking = ActivityFilter.defaultsFor(routes).first { it.label == "Marche" }
        assertEquals(setOf("2", "4"), visible(RoutesCatalogFilters(activity = walking)).toSet())
    }

    @Test
    fun sortsPutUnknownDistancesLastBothWays() {
        // Ascending gives 8.8, 10, 20, then null; descending gives 20, 10, 8.8, then null. By
        // name, "Élan" sorts between "Boucle" and "Sentier".
        assertEquals(listOf("1", "2", "3", "4"), visible(RoutesCatalogFilters(sort = SortOption.RouteDistanceAsc)))
        assertEquals(listOf("3", "2", "1", "4"), visible(RoutesCatalogFilters(sort = SortOption.RouteDistanceDesc)))
        assertEquals(listOf("4", "1", "3", "2"), visible(RoutesCatalogFilters(sort = SortOption.NameAsc)))
    }

    @Test
    fun countsAndActiveFilters() {
        val state = RoutesUiState.Success(routes, RoutesCatalogFilters(search = "mer")).filtered()
        // "mer" matches 3 of the 4 routes; Abbaye in Blois is dropped.
        assertEquals(3, state.resultCount)
        assertEquals(4, state.totalCount)
        assertTrue(state.hasActiveFilters)
        // A whitespace-only search is not an active filter, but a non-default sort is.
        assertFalse(RoutesCatalogFilters(search = "  ").hasActiveFilters())
        assertTrue(RoutesCatalogFilters(sort = SortOption.NameAsc).hasActiveFilters())
    }
}
