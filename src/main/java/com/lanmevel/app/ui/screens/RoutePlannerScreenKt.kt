package com.lanmevel.app.ui.screens

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanmevel.app.domain.model.TrackingStatus
import com.lanmevel.app.domain.model.isPaused
import com.lanmevel.app.tracking.LocationTrackingService
import com.lanmevel.app.tracking.TrackingSessionStore
import com.lanmevel.app.ui.components.ActivityShareData
import com.lanmevel.app.ui.components.ActivityShareDialog
import com.lanmevel.app.ui.components.DynamicMapOrientationMode
import com.lanmevel.app.ui.components.TerrainReportCategoriesDialog
import com.lanmevel.app.ui.planner.RoutePlannerViewModel
import com.lanmevel.app.ui.planner.navigationMetrics
import com.lanmevel.app.ui.theme.cheminDark
import com.lanmevel.app.ui.theme.cheminGreen
import com.lanmevel.app.ui.theme.cheminSurface
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lanmevel.app.domain.model.PlannedRoute
import com.lanmevel.app.domain.model.TrackingLocation
import com.lanmevel.app.domain.model.TrackingSessionSnapshot
import com.lanmevel.app.ui.components.DynamicGpsMap
import com.lanmevel.app.ui.components.DynamicMapPoint
import com.lanmevel.app.ui.theme.CheminGreen
import com.lanmevel.app.ui.theme.CheminMuted
import java.util.Locale

@Composable
fun RoutePlannerScreen(
    reloadKey: Int = 0,
    restoreCachedRoute: Boolean = false,
    onOpenPlus: () -> Unit = {},
    onOpenLoop: () -> Unit = {}
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val viewModel: RoutePlannerViewModel = viewModel(factory = RoutePlannerViewModel.Factory(context))
    val uiState by viewModel.uiState.collectAsState()
    val session by TrackingSessionStore.snapshot.collectAsState()
    // The permission is read once when first composed. After that it changes only through the
    // launcher callback.
    var hasPermission by remember { mutableStateOf(hasLocationPermission(context)) }
    // This counter only ever grows. Each request bumps it, so repeated taps still produce a
    // changed value.
    var centerRequest by remember { mutableIntStateOf(0) }
    var orientationMode by remember { mutableStateOf(DynamicMapOrientationMode.DIRECTION_UP) }
    var confirmFinish by remember { mutableStateOf(false) }
    var showReportDialog by remember { mutableStateOf(false) }
    var shareData by remember { mutableStateOf<ActivityShareData?>(null) }
    val route = uiState.route

    if (confirmFinish) {
        // The dialog closes first, then the FINISH action goes to the service before the view
        // model marks navigation finished.
        AlertDialog(onDismissRequest = { confirmFinish = false }, confirmButton = { Button(onClick = { confirmFinish = false; context.startService(LocationTrackingService.actionIntent(context, "com.lanmevel.app.tracking.FINISH")); viewModel.markNavigationFinished() }) { Text("Confirmer") } }, dismissButton = { OutlinedButton(onClick = { confirmFinish = false }) { Text("Annuler") } }, title = { Text("Terminer le guidage s'il te plaît ?") }, text = { Text("L'activité sera enregistrée dans l'historique de cette session.") })
    }

    if (showReportDialog) {
        TerrainReportCategoriesDialog(
            title = "Signaler sur cet itineraire",
            message = "Choisissez une categorie. L'envoi d'incident sur itineraire A vers B necessite encore le rattachement serveur; aucun faux incident ne sera envoye.",
            onDismiss = { showReportDialog = false }
        )
    }

    if (uiState.showPaywall) {
        AlertDialog(
            onDismissRequest = viewModel::dismissPlusPaywall,
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.dismissPlusPaywall()
                        onOpenPlus()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = cheminGreen, contentColor = cheminDark)
                ) { Text("Continuer avec Chemin Libre+") }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = viewModel::dismissPlusPaywall
                ) { Text("Garder la gratuité") }
            },
            title = { Text("Chemin Libre+ pour débloquer") },
            text = { Text("Un tour complet A→B→A demande 15 crédits Plus et migre cette option loop/return. Les autres fonctions du planner restent gratuites: retour automatique, alternatives et autres itinéraires.") },
            containerColor = cheminSurface
        )
    }

    // The dialog shows while shareData is non-null, and dismissing it clears the payload.
    shareData?.let { payload ->
        ActivityShareDialog(payload = payload, onDismiss = { shareData = null })
    }

    // The store is initialised before reload. The effect reruns whenever either key changes, so a
    // new reloadKey forces a reload even if restoreCachedRoute stays the same.
    LaunchedEffect(reloadKey, restoreCachedRoute) { TrackingSessionStore.init(context); viewModel.reload(restoreCachedRoute) }
    // The result map holds only the permissions just asked for, so the current permission state is
    // checked too. Either fine or coarse location is enough.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        hasPermission = hasLocationPermission(context) || granted[Manifest.permission.ACCESS_FINE_LOCATION] == true || granted[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Tracking starts straight from the result callback. A refusal surfaces as an error
        // message, not a silent no-op.
        if (hasPermission) context.startService(LocationTrackingService.actionIntent(context, LocationTrackingService.ACTION_START)) else viewModel.setError("La navigation demande d'activer la localisation.")
    }
    val currentNavigationRouteId = route?.let { "nav-${it.id}" }
    // A session counts as this route's only when its routeId equals the route id prefixed with
    // "nav-" (route id 42 gives "nav-42"). With no route this is false.
    val sessionMatchesRoute = currentNavigationRouteId?.let { session.routeId == it } ?: false
    // Metrics stay null unless the session matches this route and has a last location. They are
    // recomputed only when the route or one of the listed session fields changes.
    val metrics = remember(uiState.route, session.routeId, session.lastLocation, session.distanceMeters, session.elapsedMillis) { route?.takeIf { sessionMatchesRoute }?.let { session.lastLocation?.let { location -> navigationMetrics(it, location, session.distanceMeters, session.elapsedMillis) } } }

    // The immersive view is shown only while tracking is active or paused and the session belongs
    // to the displayed route. A session from another route falls through to the planner list.
    if ((session.status == TrackingStatus.ACTIVE || session.status.isPaused) && sessionMatchesRoute && route != null) {
        PlannerImmersiveNavigation(
            route = route,
            session = session,
            metrics = metrics,
            message = uiState.statusMessage,
            centerRequest = centerRequest,
            orientationMode = orientationMode,
            onRecenter = { centerRequest += 1 },
            onOrientationMode = {
                orientationMode = if (orientationMode == DynamicMapOrientationMode.DIRECTION_UP) DynamicMapOrientationMode.NORTH_UP else DynamicMapOrientationMode.DIRECTION_UP
                centerRequest += 1
            },
            onPause = { context.startService(LocationTrackingService.actionIntent(context, "com.lanmevel.app.tracking.PAUSE")) },
            onResume = { context.startService(LocationTrackingService.actionIntent(context, "com.lanmevel.app.tracking.RESUME")) },
            onFinish = { confirmFinish = true },
            onReport = { showReportDialog = true },
            onRefresh = {
                if (session.status == TrackingStatus.ACTIVE) viewModel.refreshNavigationAlternatives(session)
            }
        )
        // The early return keeps the planner list from composing under the navigation view.
        return
    }

    LazyColumn(modifier = Modifier.fillMaxSize().background(cheminDark).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { RoutePlannerOverviewCard(uiState.statusMessage, onOpenLoop) }
        uiState.route?.let {
            item {
                RoutePlannerRouteSection(
                    route = it,
                    sessionMatchesRoute = sessionMatchesRoute,
                    liveMetrics = metrics,
                    context = context,
                    viewModel = viewModel,
                    session = session,
                    currentNavigationRouteId = currentNavigationRouteId,
                    uiState = uiState,
                    onOrientationMode = { centerRequest += 1 },
                    onFinish = { confirmFinish = true },
                    onShare = { shareData = it },
                    onReport = { showReportDialog = true }
                )
            }
        }
        item {
            RoutePlannerActionsSection(
                viewModel = viewModel,
                launcher = launcher,
                context = context,
                focusManager = focusManager,
                uiState = uiState,
                hasPermission = hasPermission
            )
        }
    }
}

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
