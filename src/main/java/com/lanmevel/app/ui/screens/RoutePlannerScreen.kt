package com.lanmevel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanmevel.app.domain.model.TrackingSessionSnapshot
import com.lanmevel.app.ui.components.ActivityShareData
import com.lanmevel.app.ui.components.DynamicMapOrientationMode
import com.lanmevel.app.ui.planner.RoutePlannerUiState
import com.lanmevel.app.ui.planner.RoutePlannerViewModel
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmevel.app.domain.model.NavigationMetrics
import com.lanmevel.app.domain.model.PlannedRoute
import com.lanmevel.app.domain.model.isPaused
import com.lanmevel.app.tracking.TrackingSessionStore
import com.lanmevel.app.ui.components.DynamicMapPoint
import com.lanmevel.app.ui.components.PerspectiveNavigationMap
import com.lanmevel.app.ui.components.TerrainNavigationControls
import com.lanmevel.app.ui.theme.cheminDark
import com.lanmevel.app.ui.theme.cheminGreen
import com.lanmevel.app.ui.theme.cheminMuted
import com.lanmevel.app.ui.theme.cheminSurface
import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.compose.material3.MaterialTheme
import androidx.core.content.ContextCompat
import com.lanmevel.app.domain.model.GeoPointValue
import com.lanmevel.app.domain.model.RoutePlan
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Small helpers that read and write the planner screen's Compose state, and the handlers for the
// location permission result and the recalculation from the current position.
private fun readUiState(uiState: State<RoutePlannerUiState>) =
    uiState.value

private fun readSession(session: State<TrackingSessionSnapshot>) =
    session.value

private fun readHasPermission(hasPermission: MutableState<Boolean>) =
    hasPermission.value

private fun writeHasPermission(hasPermission: MutableState<Boolean>, value: Boolean) {
    hasPermission.value = value
}

private fun readCenterRequest(centerRequest: MutableIntState) =
    centerRequest.intValue

private fun writeCenterRequest(centerRequest: MutableIntState, value: Int) {
    centerRequest.intValue = value
}

private fun readOrientationMode(orientationMode: MutableState<DynamicMapOrientationMode>) =
    orientationMode.value

private fun writeOrientationMode(
    orientationMode: MutableState<DynamicMapOrientationMode>,
    mode: DynamicMapOrientationMode
) {
    orientationMode.value = mode
}

private fun readConfirmFinish(confirmFinish: MutableState<Boolean>) =
    confirmFinish.value

private fun writeConfirmFinish(confirmFinish: MutableState<Boolean>, value: Boolean) {
    confirmFinish.value = value
}

private fun readShowReportDialog(showReportDialog: MutableState<Boolean>) =
    showReportDialog.value

private fun writeShowReportDialog(showReportDialog: MutableState<Boolean>, value: Boolean) {
    showReportDialog.value = value
}

private fun readShareData(shareData: MutableState<ActivityShareData?>) =
    shareData.value

private fun writeShareData(shareData: MutableState<ActivityShareData?>, data: ActivityShareData?) {
    shareData.value = data
}

/**
 * Sets the stored permission flag from a fresh check through the context, so the flag matches what
 * the system reports after the request.
 */
private fun onPermissionResult(
    context: Context,
    viewModel: RoutePlannerViewModel,
    hasPermission: MutableState<Boolean>,
    it: Map<String, Boolean>
) {
    writeHasPermission(hasPermission, hasLocationPermission(context))
    // The flag is written first, so useCurrentLocation is never called while location permission
    // is missing.
    if (readHasPermission(hasPermission)) viewModel.useCurrentLocation(currentGeoPoint(context))
}

private fun onRecalculateFromCurrentLocation(
    viewModel: RoutePlannerViewModel,
    session: State<TrackingSessionSnapshot>
) {
    // Uses the last location held in the session snapshot at call time rather than a new fix; the
    // French text is the message handed to the view model with this recalculation.
    viewModel.recalculateFromCurrentLocation(
        readSession(session).lastLocation,
        "Recalcul impossible maintenant."
    )
}

/**
 * Full-screen navigation view: a map with a bottom HUD card laid over it. It holds no state of its
 * own, and every action goes back to the caller through the callbacks.
 */
@Composable
internal fun PlannerImmersiveNavigation(
    route: PlannedRoute,
    session: TrackingSessionSnapshot,
    metrics: NavigationMetrics?,
    message: String?,
    centerRequest: Int,
    orientationMode: DynamicMapOrientationMode,
    onRecenter: () -> Unit,
    onToggleOrientation: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onFinish: () -> Unit,
    onReport: () -> Unit,
    onRecalculate: () -> Unit
) {
    // Re-read the recorded track whenever the session or its accepted point count changes.
    val liveTrackPoints = remember(session.routeId, session.acceptedPointCount) {
        // Without a route id nothing is read and the map gets an empty track.
        session.routeId?.let { TrackingSessionStore.readLocations(it) }.orEmpty()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(cheminDark),
        contentAlignment = Alignment.TopStart
    ) {
        // Box draws its children in order, so the map must come first for the recenter button and
        // HUD to sit on top of it.
        PerspectiveNavigationMap(
            modifier = Modifier.fillMaxSize(),
            userLocation = session.lastLocation,
            recordedTrack = liveTrackPoints,
            routeTrack = route.geometry.map { point -> DynamicMapPoint(point.latitude, point.longitude) },
            orientationMode = orientationMode,
            recenterRequest = centerRequest,
            activityHint = route.plan.activity.label
        )

        IconButton(
            onClick = onRecenter,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(12.dp)
                .background(cheminSurface.copy(alpha = 0.90f), RoundedCornerShape(8.dp))
        ) {
            Icon(Icons.Default.MyLocation, contentDescription = "Recentrer", tint = cheminGreen)
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 12.dp, vertical = 14.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Offer a reroute once the user is more than 80 m off the planned route.
            if ((metrics?.offRouteMeters ?: 0.0) > 80.0) {
                // When metrics are null the distance counts as 0 m, so the button stays hidden
                // until off-route distance is known. The check is strict, so exactly 80 m does not
                // show it.
                Button(
                    onClick = onRecalculate,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFE4572E),
                        contentColor = Color.White
                    )
                ) {
                    Text("Recalculer depuis ma position")
                }
            }

            Card(
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(
                    containerColor = cheminSurface.copy(alpha = 0.90f)
                ),
                border = BorderStroke(1.dp, cheminGreen.copy(alpha = 0.30f))
            ) {
                Column(
                    modifier = Modifier.padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(9.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The three metrics share equal weight, so each takes a third of the row's
                        // width.
                        TerrainHudMetric(
                            label = "RESTANT",
                            value = metrics?.let { formatDistance(it.remainingMeters) } ?: formatDistance(route.distanceMeters),
                            modifier = Modifier.weight(1f)
                        )
                        TerrainHudMetric(
                            label = "VITESSE",
                            value = sessionPlannerSpeed(session),
                            modifier = Modifier.weight(1f)
                        )
                        TerrainHudMetric(
                            label = "ARRIVEE",
                            value = metrics?.let { etaLabel(it.estimatedRemainingSeconds) } ?: "--",
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // The progress bar is left out entirely while metrics are null.
                    metrics?.let { nav ->
                        LinearProgressIndicator(
                            progress = { nav.progressRatio.toFloat().coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth(),
                            color = cheminGreen,
                            trackColor = cheminDark
                        )
                    }
                    // isPaused covers more than one status. AUTO_PAUSED gets its own label, and
                    // any other paused status shows "EN PAUSE".
                    if (session.status.isPaused) {
                        Text(
                            text = if (session.status == com.lanmevel.app.domain.model.TrackingStatus.AUTO_PAUSED) "PAUSE AUTO" else "EN PAUSE",
                            color = Color(0xFFFFD166),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                    message?.let {
                        // Capped at two lines so a long message cannot push the controls below it
                        // further down.
                        Text(
                            text = it,
                            color = cheminMuted,
                            fontSize = 12.sp,
                            maxLines = 2
                        )
                    }
                    TerrainNavigationControls(
                        status = session.status,
                        orientationMode = orientationMode,
                        onToggleOrientation = onToggleOrientation,
                        onPause = onPause,
                        onResume = onResume,
                        onFinish = onFinish,
                        onReport = onReport
                    )
                }
            }
        }
    }
}

fun currentGeoPoint(context: Context): GeoPointValue? {
    // Either fine or coarse permission is enough; without both, no provider is queried.
    if (!hasLocationPermission(context)) return null
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // First provider with a last known location wins; failures are treated as no location
    val location = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .firstNotNullOfOrNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
    return location?.let { GeoPointValue(it.latitude, it.longitude, "Ma position actuelle") }
}
