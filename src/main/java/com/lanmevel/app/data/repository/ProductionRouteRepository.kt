package com.lanmevel.app.data.repository

import com.lanmevel.app.data.remote.RouteApi
import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.domain.model.RouteMapBounds
import com.lanmevel.app.domain.model.RouteMapPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProductionRouteRepository(
    private val routeApi: RouteApi
) : RouteRepository {

    override suspend fun getRoutes(): Result<List<Route>> = apiResult {
        val firstPage = routeApi.getRoutes(page = 1, pageSize = 100)
        val dtos = buildList {
            addAll(firstPage.items.orEmpty())
            val totalPages = firstPage.totalPages ?: 1
            // A missing totalPages counts as one page, and a total of 1 or less makes this range
            // empty, so only the first page is fetched.
            for (page in 2..totalPages) {
                addAll(routeApi.getRoutes(page = page, pageSize = 100).items.orEmpty())
            }
        }

        // Routes that cannot be converted are dropped rather than failing the whole list.
        dtos.mapNotNull { dto -> dto.toDomainOrNull() }
    }

    override suspend fun getRoute(routeId: String): Result<Route> = apiResult {
        routeApi.getRoute(routeId).toDomainOrNull()
            ?: throw RouteDataException("Parcours introuvable ou incomplet.")
    }

    override suspend fun getRouteMap(bounds: RouteMapBounds?): Result<List<RouteMapPoint>> = apiResult {
        // Only the first page is requested, so at most 500 points come back.
        val points = routeApi.getRouteMap(
            bbox = bounds?.toBboxQuery(),
            pageSize = 500,
            page = 1
        ).items.orEmpty().mapNotNull { dto -> dto.toDomainOrNull() }

        // Le Boisvinet est toujours présent dans la carte.
        // S'il manque dans la réponse, on récupère son parcours et on l'ajoute en tête.
        withProtectedBoisvinetMarker(points)
    }

    private suspend fun withProtectedBoisvinetMarker(points: List<RouteMapPoint>): List<RouteMapPoint> {
        val existing = points.firstOrNull { it.isProtectedBoisvinet() }
        if (existing != null) {
            // Puts the first matching marker at the head and drops any other matching points.
            return listOf(existing) + points.filterNot { it.isProtectedBoisvinet() }
        }

        // A failed fetch or an unconvertible route leaves the points unchanged instead of failing
        // the map.
        return runCatching {
            routeApi.getRoute("250")
        }.getOrNull()?.toDomainOrNull()?.toMapPointOrNull()?.let { boisvinet ->
            listOf(boisvinet) + points
        } ?: points
    }

    /**
     * Every exception from the block is turned into a failed Result through toRouteException.
     */
    private suspend fun <T> apiResult(block: suspend () -> T): Result<T> = withContext(Dispatchers.IO) {
        runCatching {
            block()
        }.recoverCatching { error -> throw error.toRouteException() }
    }
}
