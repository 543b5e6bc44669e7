/*
 * Holds one shared production repository, built lazily on first access from
 * NetworkClient.routeApi.
 */
package com.lanmevel.app.data.repository

import com.lanmevel.app.data.remote.NetworkClient

object RouteRepositoryProvider {
    val production: RouteRepository by lazy {
        ProductionRouteRepository(NetworkClient.routeApi)
    }
}
