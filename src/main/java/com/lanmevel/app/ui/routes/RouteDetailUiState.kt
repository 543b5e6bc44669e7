/*
 * Models the route detail screen as loading, a loaded route with favorite and offline-map fields,
 * or an error message.
 */
package com.lanmevel.app.ui.routes

import com.lanmevel.app.data.offline.OfflineMapEstimate
import com.lanmevel.app.data.offline.OfflineMapMetadata
import com.lanmevel.app.data.offline.OfflineMapProgress
import com.lanmevel.app.data.offline.OfflineRouteStorage
import com.lanmevel.app.domain.model.Route

sealed interface RouteDetailUiState {
    data object Loading : RouteDetailUiState

    /**
     * Only route and isFavorite are required; every other field defaults to false or null, so a
     * newly loaded route has no offline data or busy flags.
     */
    data class Success(
        val route: Route,
        val isFavorite: Boolean,
        val isOffline: Boolean = false,
        val isOfflineBusy: Boolean = false,
        val mapEstimate: OfflineMapEstimate? = null,
        val mapMetadata: OfflineMapMetadata? = null,
        val mapProgress: OfflineMapProgress? = null,
        val offlineStorage: OfflineRouteStorage? = null,
        val isMapBusy: Boolean = false,
        val message: String? = null
    ) : RouteDetailUiState

    data class Error(
        val message: String
    ) : RouteDetailUiState
}
