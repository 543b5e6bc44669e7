/*
 * Draws an interactive route map inside a fixed-height card as one item of a lazy list, and turns
 * marker taps into route selections. A tapped marker is matched to a route point by comparing the
 * marker id with the point's routeId. selectPoint then receives that point together with the route
 * callback, the coroutine scope, the selection states and both repositories. Viewport changes go
 * straight to onViewportIdle.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanmevel.app.data.repository.GpxTrackRepository
import com.lanmevel.app.data.repository.RouteRepository
import com.lanmevel.app.domain.model.GpxTrack
import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.domain.model.RouteMapBounds
import com.lanmevel.app.domain.model.RouteMapPoint
import com.lanmevel.app.ui.components.RoutePreviewMap
import com.lanmevel.app.ui.components.TrailMapPoint
import com.lanmevel.app.ui.components.TrailMapViewport
import com.lanmevel.app.ui.theme.cheminGreen
import com.lanmevel.app.ui.theme.cheminSurface

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the map data, the selection states and the repositories that invoke needs, so a call site
 * only has to pass the item scope.
 */
internal class RouteMapCardItem(
    private val previewTrack: List<TrailMapPoint>,
    private val mapMarkers: List<TrailMapPoint>,
    private val mapViewport: TrailMapViewport,
    private val onViewportIdle: (RouteMapBounds) -> Unit,
    private val points: List<RouteMapPoint>,
    private val onRouteSelected: (String) -> Unit,
    private val scope: CoroutineScope,
    private val selectedPoint: MutableState<RouteMapPoint?>,
    private val selectedRoute: MutableState<Route?>,
    private val selectedTrack: MutableState<GpxTrack?>,
    private val selectedMessage: MutableState<String?>,
    private val selectedLoading: MutableState<Boolean>,
    private val routeRepository: RouteRepository,
    private val gpxRepository: GpxTrackRepository,
) {
    /**
     * The click handler is remembered with points as its key, so it is rebuilt only when the point
     * list changes. If no point has a routeId equal to the marker id, the tap does nothing. If
     * several points match, firstOrNull picks the first one in list order.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Resolve the tapped marker back to its route point before selecting it.
        val onMarkerClick: (TrailMapPoint) -> Unit = remember(points) {
            { marker: TrailMapPoint ->
                points.firstOrNull { point -> point.routeId == marker.id }
                    ?.let { point ->
                        selectPoint(
                            point = point,
                            onRouteSelected = onRouteSelected,
                            scope = scope,
                            selectedPoint = selectedPoint,
                            selectedRoute = selectedRoute,
                            selectedTrack = selectedTrack,
                            selectedMessage = selectedMessage,
                            selectedLoading = selectedLoading,
                            routeRepository = routeRepository,
                            gpxRepository = gpxRepository,
                        )
                    }
            }
        }
        // The card takes the full width at a fixed 320 dp height, with 8 dp rounded corners and a
        // 1 dp cheminGreen border at 28% opacity.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .height(320.dp),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = cheminSurface),
            border = BorderStroke(1.dp, cheminGreen.copy(alpha = 0.28f)),
        ) {
            // The box fills the card and anchors its content at the top start.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The map fills the box with interactive set to true; settled bounds go to
                // onViewportIdle and marker taps go to the remembered handler.
                RoutePreviewMap(
                    routeTrack = previewTrack,
                    markers = mapMarkers,
                    viewport = mapViewport,
                    interactive = true,
                    onViewportIdle = onViewportIdle,
                    onMarkerClick = onMarkerClick,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}
