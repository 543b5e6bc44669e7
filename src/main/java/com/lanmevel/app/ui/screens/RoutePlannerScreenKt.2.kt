package com.lanmevel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lanmevel.app.domain.model.PlannedRoute
import com.lanmevel.app.domain.model.TrackingLocation
import com.lanmevel.app.domain.model.TrackingSessionSnapshot
import com.lanmevel.app.ui.components.DynamicGpsMap
import com.lanmevel.app.ui.components.DynamicMapOrientationMode
import com.lanmevel.app.ui.components.DynamicMapPoint
import com.lanmevel.app.ui.theme.CheminGreen
import com.lanmevel.app.ui.theme.CheminMuted
import java.util.Locale

@Composable
private fun PlannedRouteMap(
    route: PlannedRoute,
    userLocation: TrackingLocation?,
    centerRequest: Int,
    modifier: Modifier = Modifier,
    orientationMode: DynamicMapOrientationMode = DynamicMapOrientationMode.DIRECTION_UP
) {
    val shape = route.geometry.map { DynamicMapPoint(it.latitude, it.longitude) }
    val markers = plannedRouteMarkers(route)

    // Only the planned shape and its markers are drawn here; no recorded track points are passed.
    DynamicGpsMap(
        modifier = modifier,
        currentLocation = userLocation,
        trackPoints = emptyList<TrackingLocation>(),
        plannedPoints = shape,
        pois = markers,
        // Follow the map camera once a center was requested or a position is known
        followLocation = centerRequest > 0 || userLocation != null,
        orientationMode = orientationMode,
        centerRequest = centerRequest,
        initialZoom = 17.0,
        activityLabel = route.plan.activity.label
    )
}

/**
 * Markers are ordered start, waypoints numbered from 1, then destination. A one-point geometry
 * yields both start and destination at the same spot; an empty geometry yields only waypoint
 * markers.
 */
private fun plannedRouteMarkers(route: PlannedRoute): List<DynamicMapPoint> {
    val result = mutableListOf<DynamicMapPoint>()
    route.geometry.firstOrNull()?.let { result.add(DynamicMapPoint(it.latitude, it.longitude, "Depart")) }
    route.plan.waypoints.forEachIndexed { index, waypoint ->
        result.add(DynamicMapPoint(waypoint.latitude, waypoint.longitude, "Etape ${index + 1}"))
    }
    route.geometry.lastOrNull()?.let { result.add(DynamicMapPoint(it.latitude, it.longitude, "Destination")) }
    return result
}

@Composable
private fun TerrainHudMetric(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text(value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black, maxLines = 1)
        Text(label, color = CheminGreen, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

@Composable
private fun SummaryRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = CheminMuted)
        Text(value, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
    }
}


private fun sessionPlannerSpeed(session: TrackingSessionSnapshot): String {
    // Non-positive time or distance returns early, which avoids dividing by zero hours; the early
    // text has no decimal, unlike the formatted result.
    if (session.elapsedMillis <= 0L || session.distanceMeters <= 0.0) return "0 km/h"
    val hours = session.elapsedMillis / 3_600_000.0
    // For example, 5000 m over 1_800_000 ms is 0.5 h, giving 10.0 km/h.
    val kmh = (session.distanceMeters / 1000.0) / hours
    // The French locale uses a comma separator, so that example prints "10,0 km/h".
    return "%.1f km/h".format(Locale.FRANCE, kmh.coerceAtLeast(0.0))
}
