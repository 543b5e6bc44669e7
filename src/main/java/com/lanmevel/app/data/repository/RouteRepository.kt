/*
 * Suspending route lookups whose outcomes, failures included, come wrapped in Result;
 * getRouteMap's bounds defaults to null, so callers may omit it.
 */
package com.lanmevel.app.data.repository

import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.domain.model.RouteMapBounds
import com.lanmevel.app.domain.model.RouteMapPoint

interface RouteRepository {
    suspend fun getRoutes(): Result<List<Route>>
    suspend fun getRouteMap(bounds: RouteMapBounds? = null): Result<List<RouteMapPoint>>
    suspend fun getRoute(routeId: String): Result<Route>
}
