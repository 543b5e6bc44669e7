package com.lanmevel.app.ui.routes

import com.lanmevel.app.domain.model.GpxTrack
import com.lanmevel.app.domain.model.Route

/**
 * État de la carte de trace d'un itinéraire.
 */
sealed interface RouteTraceUiState {
    data object Loading : RouteTraceUiState
    /**
     * Reached only once both the route and its GPX track have loaded.
     */
    data class Success(val route: Route, val track: GpxTrack) : RouteTraceUiState
    data class Error(val message: String) : RouteTraceUiState
}
