/*
 * Models the route map screen's states, where Empty is separate from Success, which carries the
 * points together with their bounds.
 */
package com.lanmevel.app.ui.routes

import com.lanmevel.app.domain.model.RouteMapBounds
import com.lanmevel.app.domain.model.RouteMapPoint

sealed interface RouteMapUiState {
    data object Loading : RouteMapUiState
    data class Success(
        val points: List<RouteMapPoint>,
        val bounds: RouteMapBounds
    ) : RouteMapUiState

    data object Empty : RouteMapUiState

    data class Error(
        val message: String
    ) : RouteMapUiState
}
