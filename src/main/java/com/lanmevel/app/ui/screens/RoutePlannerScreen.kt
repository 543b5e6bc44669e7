/*
 * Shows a route planner that switches between a scrolling planning list and a full-screen guidance
 * view, depending on the shared tracking session. RoutePlannerScreen collects the view model's UI
 * state and the TrackingSessionStore snapshot. It treats the session as belonging to the current
 * route only when the session's route id equals "nav-" plus the route id, and it derives live
 * navigation metrics from the session's last location. Tracking commands (start, pause, resume,
 * finish) go to LocationTrackingService as intents, while route changes go through
 * RoutePlannerViewModel. Remembered flags drive the finish, report and share dialogs, and an
 * increasing counter asks the maps to recenter.
 */
package com.lanmevel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanmevel.app.domain.model.TrackingSessionSnapshot
import com.lanmevel.app.ui.components.ActivityShareData
import com.lanmevel.app.ui.components.DynamicMapOrientationMode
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
import com.lanmevel.app.ui.components.CheminColors
import com.lanmevel.app.ui.components.DynamicMapPoint
import com.lanmevel.app.ui.components.PerspectiveNavigationMap
import com.lanmevel.app.ui.components.TerrainNavigationControls
import com.lanmevel.app.ui.follow.OFF_ROUTE_METERS
import com.lanmevel.app.ui.theme.cheminDark
import com.lanmevel.app.ui.theme.cheminGreen
import com.lanmevel.app.ui.theme.cheminMuted
import com.lanmevel.app.ui.theme.cheminSurface
import android.Manifest
import android.location.LocationManager
import androidx.compose.material3.MaterialTheme
import com.lanmevel.app.domain.model.GeoPointValue
import java.util.Locale
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanmevel.app.domain.model.TrackingStatus
import com.lanmevel.app.tracking.LocationTrackingService
import com.lanmevel.app.ui.components.ActivityShareDialog
import com.lanmevel.app.ui.components.TerrainReportCategoriesDialog
import com.lanmevel.app.ui.planner.navigationMetrics
import com.lanmevel.app.domain.model.TrackingLocation
import com.lanmevel.app.ui.components.DynamicGpsMap
import com.lanmevel.app.ui.theme.CheminGreen
import com.lanmevel.app.ui.theme.CheminMuted

// Handlers for the location permission result and the recalculation from the current position.

private fun onPermissionResult(
    context: Context,
    viewModel: RoutePlannerViewModel,
    hasPermission: MutableState<Boolean>,
    grants: Map<String, Boolean>
) {
    // Permission is read again from the context. When it is held, the planner's start point is set
    // from the last known device position, and that position can be null if no provider has a
    // cached fix.
    hasPermission.value = hasLocationPermission(context)
    if (hasPermission.value) viewModel.useCurrentLocation(currentGeoPoint(context))
}

private fun onRecalculateFromCurrentLocation(
    viewModel: RoutePlannerViewModel,
    session: State<TrackingSessionSnapshot>
) {
    // The session's last location may be null. It is passed together with the fixed French message
    // the view model receives for this call.
    viewModel.recalculateFromCurrentLocation(
        session.value.lastLocation,
        "Recalcul impossible maintenant."
    )
}

/**
 * Full-screen guidance layout: a perspective map fills the screen, a recenter button sits on the
 * right edge, and a bottom card holds the HUD, the progress bar, the pause label, the status
 * message and the controls. Every action is a callback, so the caller owns all state. The only
 * thing remembered here is the track read from the store. While metrics is null, for example
 * before the first location arrives, the remaining distance falls back to the planned route
 * distance and the arrival time shows "--".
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
        // A null routeId yields an empty track. Keying on acceptedPointCount means the store is
        // read again only when a new point is accepted, not on every recomposition.
        session.routeId?.let { TrackingSessionStore.readLocations(it) }.orEmpty()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(cheminDark),
        contentAlignment = Alignment.TopStart
    ) {
        // Each increment of centerRequest asks the map to recenter. The route geometry is
        // converted to map points on every recomposition of this layout.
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
            if ((metrics?.offRouteMeters ?: 0.0) > OFF_ROUTE_METERS) {
                // This button only calls onRecalculate. In RoutePlannerScreen that callback does
                // nothing unless the status is ACTIVE, so during a pause the button can still
                // appear but taps are ignored.
                Button(
                    onClick = onRecalculate,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = CheminColors.danger,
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
                        // Before metrics exist, this shows the full planned distance rather than a
                        // partial one.
                        TerrainHudMetric(
                            label = "RESTANT",
                            value = metrics?.let { formatDistance(it.remainingMeters) } ?: formatDistance(route.distanceMeters),
                            modifier = Modifier.weight(1f)
                        )
                        // This is the session's average speed over all elapsed time, not the
                        // instantaneous speed.
                        TerrainHudMetric(
                            label = "VITESSE",
                            value = sessionPlannerSpeed(session),
                            modifier = Modifier.weight(1f)
                        )
                        // Shows "--" until metrics exist; otherwise etaLabel formats the estimated
                        // remaining seconds.
                        TerrainHudMetric(
                            label = "ARRIVEE",
                            value = metrics?.let { etaLabel(it.estimatedRemainingSeconds) } ?: "--",
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // The ratio is clamped to 0..1, so a negative ratio or one past the end still
                    // draws a valid bar. The bar is hidden entirely while metrics is null.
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
                            text = if (session.status == TrackingStatus.AUTO_PAUSED) "PAUSE AUTO" else "EN PAUSE",
                            color = CheminColors.warning,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                    message?.let {
                        Text(
                            text = it,
                            color = cheminMuted,
                            fontSize = 12.sp,
                            maxLines = 2
                        )
                    }
                    // The raw status is passed on so the controls can decide between offering
                    // pause and offering resume.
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

/**
 * Returns the cached last fix, trying GPS first and then network, and never requests a fresh fix,
 * so the point can be stale. Returns null without permission, or when neither provider has a
 * cached location.
 */
fun currentGeoPoint(context: Context): GeoPointValue? {
    if (!hasLocationPermission(context)) return null
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // First provider with a last known location wins; failures are treated as no location
    val location = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .firstNotNullOfOrNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
    // The label "Ma position actuelle" marks the point as the device position in the planner.
    return location?.let { GeoPointValue(it.latitude, it.longitude, "Ma position actuelle") }
}

/**
 * Entry composable. Dialogs are declared first so they still show while the guidance view is
 * active, because the guidance branch returns before the list is built. Which main view appears
 * depends on three things together: the session status, whether the session matches the route, and
 * whether a route exists.
 */
@Composable
fun RoutePlannerScreen(
    reloadKey: Int = 0,
    restoreCachedRoute: Boolean = false,
    onOpenPlus: () -> Unit = {},
    onOpenLoop: () -> Unit = {}
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // The factory receives the context, and the view model is retained by the current ViewModel
    // store owner across recompositions.
    val viewModel: RoutePlannerViewModel = viewModel(factory = RoutePlannerViewModel.Factory(context))
    val uiState by viewModel.uiState.collectAsState()
    // This is the same snapshot the tracking service updates, so the screen reflects state changed
    // outside this composable.
    val session by TrackingSessionStore.snapshot.collectAsState()
    var hasPermission by remember { mutableStateOf(hasLocationPermission(context)) }
    // Starts at 0 and only ever increases. PlannedRouteMap uses a value above 0 as one of its
    // reasons to follow the user.
    var centerRequest by remember { mutableIntStateOf(0) }
    var orientationMode by remember { mutableStateOf(DynamicMapOrientationMode.DIRECTION_UP) }
    var confirmFinish by remember { mutableStateOf(false) }
    var showReportDialog by remember { mutableStateOf(false) }
    var shareData by remember { mutableStateOf<ActivityShareData?>(null) }
    val route = uiState.route

    if (confirmFinish) {
        // Confirm closes the dialog, sends ACTION_FINISH to the tracking service, and then tells
        // the view model navigation is finished. Cancel and dismiss only close the dialog.
        AlertDialog(onDismissRequest = { confirmFinish = false }, confirmButton = { Button(onClick = { confirmFinish = false; context.startService(LocationTrackingService.actionIntent(context, LocationTrackingService.ACTION_FINISH)); viewModel.markNavigationFinished() }) { Text("Confirmer") } }, dismissButton = { OutlinedButton(onClick = { confirmFinish = false }) { Text("Annuler") } }, title = { Text("Terminer le guidage s'il te plaît ?") }, text = { Text("L'activité sera enregistrée dans l'historique de cette session.") })
    }

    if (showReportDialog) {
        // Only a dismiss callback is passed here, so closing the dialog is the only outcome this
        // screen handles.
        TerrainReportCategoriesDialog(
            title = "Signaler sur cet itineraire",
            text = "Choisissez une categorie. L'envoi d'incident sur itineraire A vers B necessite encore le rattachement serveur; aucun faux incident ne sera envoye.",
            onDismiss = { showReportDialog = false }
        )
    }

    // Paywall visibility lives in the view model state, so every exit path dismisses through the
    // view model. Only the confirm button also calls onOpenPlus.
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

    shareData?.let { payload ->
        ActivityShareDialog(data = payload, onDismiss = { shareData = null })
    }

    // Runs on first composition and again whenever reloadKey or restoreCachedRoute changes. A
    // caller can change reloadKey to force a reload even when the flag stays the same. The store
    // is initialised before the view model reloads.
    LaunchedEffect(reloadKey, restoreCachedRoute) { TrackingSessionStore.init(context); viewModel.reload(restoreCachedRoute) }
    // Permission counts if it is held now or if either fine or coarse location was granted in this
    // result. For example, coarse granted and fine denied still starts the service with
    // ACTION_START. Denying both sets an error message instead.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        hasPermission = hasLocationPermission(context) || granted[Manifest.permission.ACCESS_FINE_LOCATION] == true || granted[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        if (hasPermission) context.startService(LocationTrackingService.actionIntent(context, LocationTrackingService.ACTION_START)) else viewModel.setError("La navigation demande d'activer la localisation.")
    }
    // Example: a route with id 42 gives "nav-42". When there is no route, this is null and
    // sessionMatchesRoute becomes false.
    val currentNavigationRouteId = route?.let { "nav-${it.id}" }
    val sessionMatchesRoute = currentNavigationRouteId?.let { session.routeId == it } ?: false
    // Null when there is no route, when the session belongs to another route, or when no location
    // has been recorded yet. The keys include uiState.route, so a newly planned route recomputes
    // the metrics even if the session has not changed.
    val metrics = remember(uiState.route, session.routeId, session.lastLocation, session.distanceMeters, session.elapsedMillis) { route?.takeIf { sessionMatchesRoute }?.let { session.lastLocation?.let { location -> navigationMetrics(it, location, session.distanceMeters, session.elapsedMillis) } } }

    if ((session.status == TrackingStatus.ACTIVE || session.status.isPaused) && sessionMatchesRoute && route != null) {
        // The map orientation toggle flips between DIRECTION_UP and NORTH_UP and also bumps
        // centerRequest, so the map recenters in the new mode. Recalculation is allowed only while
        // the session is ACTIVE.
        PlannerImmersiveNavigation(
            route = route,
            session = session,
            metrics = metrics,
            message = uiState.statusMessage,
            centerRequest = centerRequest,
            orientationMode = orientationMode,
            onRecenter = { centerRequest += 1 },
            onToggleOrientation = {
                orientationMode = if (orientationMode == DynamicMapOrientationMode.DIRECTION_UP) DynamicMapOrientationMode.NORTH_UP else DynamicMapOrientationMode.DIRECTION_UP
                centerRequest += 1
            },
            onPause = { context.startService(LocationTrackingService.actionIntent(context, LocationTrackingService.ACTION_PAUSE)) },
            onResume = { context.startService(LocationTrackingService.actionIntent(context, LocationTrackingService.ACTION_RESUME)) },
            onFinish = { confirmFinish = true },
            onReport = { showReportDialog = true },
            onRecalculate = {
                if (session.status == TrackingStatus.ACTIVE) viewModel.recalculateFromCurrentLocation(session.lastLocation, "Recalcul impossible maintenant.")
            }
        )
        // Returning here skips the planner list entirely while guiding. The dialogs declared above
        // were already composed, so they remain visible.
        return
    }

    // The overview card is always shown, the route section only when a route exists, and the
    // actions section last.
    LazyColumn(modifier = Modifier.fillMaxSize().background(cheminDark).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { RoutePlannerOverviewCard(uiState.statusMessage, onOpenLoop) }
        uiState.route?.let {
            item {
                // The section receives the match flag and live metrics so it can show session
                // figures only for this route. Its share callback fills shareData, which opens the
                // share dialog declared above.
                RoutePlannerRouteSection(
                    route = it,
                    sessionMatchesRoute = sessionMatchesRoute,
                    liveMetrics = metrics,
                    context = context,
                    viewModel = viewModel,
                    session = session,
                    currentNavigationRouteId = currentNavigationRouteId,
                    uiState = uiState,
                    onRecenter = { centerRequest += 1 },
                    onFinish = { confirmFinish = true },
                    onShare = { shareData = it },
                    onReport = { showReportDialog = true }
                )
            }
        }
        item {
            // The permission launcher is handed down so the actions section can start the request
            // whose result starts tracking.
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

/**
 * Preview map for a planned route: it draws the route line and its markers with no recorded track,
 * at zoom 17. Tracking is not needed for this map.
 */
@Composable
internal fun PlannedRouteMap(
    route: PlannedRoute,
    userLocation: TrackingLocation?,
    centerRequest: Int,
    modifier: Modifier = Modifier,
    orientationMode: DynamicMapOrientationMode = DynamicMapOrientationMode.DIRECTION_UP
) {
    val shape = route.geometry.map { DynamicMapPoint(it.latitude, it.longitude) }
    val markers = plannedRouteMarkers(route)

    DynamicGpsMap(
        modifier = modifier,
        userLocation = userLocation,
        recordedTrack = emptyList<TrackingLocation>(),
        routeTrack = shape,
        routeMarkers = markers,
        // Follow the map camera once a center was requested or a position is known
        followWhenActive = centerRequest > 0 || userLocation != null,
        orientationMode = orientationMode,
        recenterRequest = centerRequest,
        initialZoom = 17.0,
        activityHint = route.plan.activity.label
    )
}

/**
 * Markers are built in order: "Depart" at the first geometry point, then the waypoints numbered
 * from 1, then "Destination" at the last geometry point. Two waypoints give Depart, Etape 1, Etape
 * 2, Destination. Empty geometry gives only the waypoint markers. A single-point geometry puts
 * Depart and Destination at the same spot.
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

/**
 * The value is drawn above its label, and each is limited to one line, so long values are cut off
 * rather than wrapping inside the HUD row.
 */
@Composable
internal fun TerrainHudMetric(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text(value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black, maxLines = 1)
        Text(label, color = CheminGreen, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * The label sits on the left and the value on the right, pushed apart across the full width.
 */
@Composable
internal fun SummaryRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = CheminMuted)
        Text(value, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
    }
}


/**
 * Average speed is distance divided by elapsed time. For 5,000 m over 1,800,000 ms: 0.5 h, then 5
 * km / 0.5 h gives 10, shown as "10,0 km/h" because the French locale uses a decimal comma. Zero
 * or negative time or distance returns "0 km/h" before any division happens.
 */
internal fun sessionPlannerSpeed(session: TrackingSessionSnapshot): String {
    if (session.elapsedMillis <= 0L || session.distanceMeters <= 0.0) return "0 km/h"
    val hours = session.elapsedMillis / 3_600_000.0
    val kmh = (session.distanceMeters / 1000.0) / hours
    return "%.1f km/h".format(Locale.FRANCE, kmh.coerceAtLeast(0.0))
}
