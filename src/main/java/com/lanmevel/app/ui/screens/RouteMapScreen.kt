/*
 * Map screen listing the routes inside the visible map area. RouteMapViewModel loads markers for
 * each viewport through loadVisibleBounds, and the markers also appear as a list of cards below
 * the map. The selected point, its route, its GPX track, a loading flag and a message live in five
 * MutableState holders, which selectPoint and clearSelection write together. Selecting a point
 * shows it at once, scrolls to the map, and loads the route and the track in this composable's
 * coroutine scope. The loaded track is then drawn on the map, and the map centres on its first
 * point.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanmevel.app.data.repository.GpxTrackRepository
import com.lanmevel.app.data.repository.RouteRepository
import com.lanmevel.app.data.repository.RouteRepositoryProvider
import com.lanmevel.app.domain.model.GpxTrack
import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.domain.model.RouteMapPoint
import com.lanmevel.app.ui.components.CheminEmptyState
import com.lanmevel.app.ui.components.CheminErrorState
import com.lanmevel.app.ui.components.CheminLoadingState
import com.lanmevel.app.ui.components.CheminScreenTitle
import com.lanmevel.app.ui.components.CheminSpacing
import com.lanmevel.app.ui.components.CheminSurfaceCard
import com.lanmevel.app.ui.components.PrimaryCheminButton
import com.lanmevel.app.ui.components.SecondaryCheminButton
import com.lanmevel.app.ui.components.TrailMapPoint
import com.lanmevel.app.ui.components.TrailMapViewport
import com.lanmevel.app.ui.routes.RouteMapUiState
import com.lanmevel.app.ui.routes.RouteMapViewModel
import com.lanmevel.app.ui.theme.CheminMuted
import com.lanmevel.app.ui.theme.CheminSurface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun RouteMapScreen(
    onRouteDetail: (String) -> Unit,
    onRouteFollow: (String) -> Unit,
) {
    val context = LocalContext.current
    // Without a key, one map view model is shared per view-model store, built with the production
    // repository.
    val viewModel: RouteMapViewModel = viewModel(factory = RouteMapViewModel.Factory(RouteRepositoryProvider.production))
    val uiState by viewModel.uiState.collectAsState()
    // Selection loads read the route repository from the same provider that is given to the view
    // model.
    val routeRepository = RouteRepositoryProvider.production
    // Created once per composition, with the application context so that it does not hold the
    // activity.
    val gpxRepository = remember { GpxTrackRepository(context.applicationContext) }
    // Loads started in this scope are cancelled when the screen leaves the composition.
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val selectedPoint = remember { mutableStateOf<RouteMapPoint?>(null) }
    val selectedRoute = remember { mutableStateOf<Route?>(null) }
    val selectedTrack = remember { mutableStateOf<GpxTrack?>(null) }
    val selectedLoading = remember { mutableStateOf(false) }
    val selectedMessage = remember { mutableStateOf<String?>(null) }
    // The markers of the last loaded viewport stay on the map while the next one loads.
    val lastPoints = remember { mutableStateOf(emptyList<RouteMapPoint>()) }
    (uiState as? RouteMapUiState.Success)?.let { lastPoints.value = it.points }
    // Only an Empty result clears the markers, so the list and the map agree that the area has no
    // routes.
    if (uiState is RouteMapUiState.Empty) lastPoints.value = emptyList()
    val points = lastPoints.value
    // The track is empty until a selected point's GPX track has loaded.
    val track = selectedTrack.value?.points.orEmpty().map { TrailMapPoint(it.latitude, it.longitude) }
    // A selected trace is shown from its start; otherwise the map frames every marker.
    val viewport = track.firstOrNull()?.let { TrailMapViewport(center = it, fitBounds = false) } ?: TrailMapViewport()
    // Selecting a point brings the map back to the top, its trace above the point's card.
    val onPointSelected: (String) -> Unit = { scope.launch { listState.animateScrollToItem(1) } }

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(CheminSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(CheminSpacing.l),
    ) {
        item { CheminScreenTitle("CARTE DES PARCOURS", "Touchez un point pour voir le parcours et sa trace.") }
        item {
            RouteMapCardItem(
                previewTrack = track,
                mapMarkers = points.map { TrailMapPoint(it.latitude, it.longitude, it.title, it.routeId) },
                mapViewport = viewport,
                onViewportIdle = viewModel::loadVisibleBounds,
                points = points,
                onRouteSelected = onPointSelected,
                scope = scope,
                selectedPoint = selectedPoint,
                selectedRoute = selectedRoute,
                selectedTrack = selectedTrack,
                selectedMessage = selectedMessage,
                selectedLoading = selectedLoading,
                routeRepository = routeRepository,
                gpxRepository = gpxRepository,
            )(this)
        }
        // The selected card sits between the map and the status line, and only while a point is
        // selected.
        selectedPoint.value?.let { point ->
            item {
                PointItemContent(
                    point, onRouteDetail, onRouteFollow,
                    selectedPoint, selectedRoute, selectedTrack, selectedLoading, selectedMessage,
                )
            }
        }
        // The status row follows the current load state, while the point list below still uses the
        // last kept markers.
        when (val state = uiState) {
            RouteMapUiState.Loading -> item { CheminLoadingState("Chargement des parcours...") }
            RouteMapUiState.Empty -> item { CheminEmptyState("Aucun parcours", "Aucun parcours dans cette zone de la carte.") }
            is RouteMapUiState.Error -> item { CheminErrorState("Carte indisponible", state.message, onRetry = { viewModel.loadMap() }) }
            is RouteMapUiState.Success -> item { Text("${points.size} parcours dans cette zone", color = CheminMuted, fontSize = 13.sp) }
        }
        // Rows are keyed by route id, so a reloaded viewport keeps each route's row identity.
        items(
            count = points.size,
            key = RouteMapItemKeyLookup({ (it as RouteMapPoint).routeId }, points),
            contentType = RouteMapItemContentTypeLookup(RouteMapNullContentType, points),
        ) { index ->
            val point = points[index]
            Card(
                onClick = SelectPointAction(
                    point, onPointSelected, scope, selectedPoint, selectedRoute, selectedTrack,
                    selectedMessage, selectedLoading, routeRepository, gpxRepository,
                ),
                colors = CardDefaults.cardColors(containerColor = CheminSurface),
                modifier = Modifier.fillMaxWidth(),
            ) {
                RouteMapPointContent(point)
            }
        }
    }
}

/**
 * Shows the point at once, then its route sheet and GPX trace as they load; a failure leaves a
 * message in the card.
 */
internal fun selectPoint(
    onRouteSelected: (String) -> Unit,
    scope: CoroutineScope,
    selectedPoint: MutableState<RouteMapPoint?>,
    selectedRoute: MutableState<Route?>,
    selectedTrack: MutableState<GpxTrack?>,
    selectedMessage: MutableState<String?>,
    selectedLoading: MutableState<Boolean>,
    routeRepository: RouteRepository,
    gpxRepository: GpxTrackRepository,
    point: RouteMapPoint,
) {
    // All five holders are reset before the load starts. The card shows the new point with a
    // spinner and no route, track or message left over from the previous selection.
    selectedPoint.value = point
    selectedRoute.value = null
    selectedTrack.value = null
    selectedMessage.value = null
    selectedLoading.value = true
    // The scroll runs before the load, so the map comes into view while data is still loading.
    onRouteSelected(point.routeId)
    scope.launch {
        // The two loads run one after the other. The track request starts only after the route
        // request returns, and both must finish before any state is written.
        val route = routeRepository.getRoute(point.routeId)
        val track = gpxRepository.getTrack(point.routeId)
        // A later tap on another point wins; this result is then dropped.
        if (selectedPoint.value != point) return@launch
        // Each result is applied separately: a failed route still lets its track appear, and a
        // failed track still lets its route appear.
        selectedRoute.value = route.getOrNull()
        selectedTrack.value = track.getOrNull()
        // The route error takes precedence over the track error. The message is null when both
        // succeed, or when the exception has no message.
        selectedMessage.value = (route.exceptionOrNull() ?: track.exceptionOrNull())?.message
        selectedLoading.value = false
    }
}

internal fun clearSelection(
    selectedPoint: MutableState<RouteMapPoint?>,
    selectedRoute: MutableState<Route?>,
    selectedTrack: MutableState<GpxTrack?>,
    selectedLoading: MutableState<Boolean>,
    selectedMessage: MutableState<String?>,
) {
    // After clearing, a pending selectPoint load finds a different selectedPoint and drops its
    // result.
    selectedPoint.value = null
    selectedRoute.value = null
    selectedTrack.value = null
    // The loading flag is cleared too, so no spinner is left behind when a load is abandoned.
    selectedLoading.value = false
    selectedMessage.value = null
}

// The close action of the selected card.
internal fun closeSelectedPoint(
    selectedPoint: MutableState<RouteMapPoint?>,
    selectedRoute: MutableState<Route?>,
    selectedTrack: MutableState<GpxTrack?>,
    selectedLoading: MutableState<Boolean>,
    selectedMessage: MutableState<String?>,
) = ClearSelectionCallback(selectedPoint, selectedRoute, selectedTrack, selectedLoading, selectedMessage)()

@Composable
internal fun SelectedMapRouteCard(
    point: RouteMapPoint,
    selectedRoute: Route?,
    loading: Boolean,
    message: String?,
    onRouteClick: () -> Unit,
    onStartClick: () -> Unit,
    onClose: () -> Unit,
) {
    // The card repeats the point's own content, then adds the loading line and the route figures
    // below it.
    CheminSurfaceCard(borderAlpha = 0.4f) {
        RouteMapPointContent(point)
        if (loading) {
            Row(horizontalArrangement = Arrangement.spacedBy(CheminSpacing.item)) {
                CircularProgressIndicator()
                Text("Chargement du parcours...", color = CheminMuted, fontSize = 13.sp)
            }
        }
        // For example, 12.34 km and 450 m give "12,3 km - D+ 450 m". A route with neither value
        // shows an empty line.
        selectedRoute?.let { route ->
            Text(
                listOfNotNull(route.distanceKm?.let { "${formatDistanceKm(it)} km" }, route.elevationGainMeters?.let { "D+ $it m" })
                    .joinToString(" - "),
                color = CheminMuted,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = CheminSpacing.l),
            )
        }
        message?.let { Text(it, color = CheminMuted, fontSize = 13.sp) }
        // The detail button stays enabled during loading, because it needs only the point's route
        // id.
        PrimaryCheminButton("VOIR LA FICHE", onRouteClick)
        // Start is disabled until both loads have finished, whether or not they succeeded.
        SecondaryCheminButton("DEMARRER", onStartClick, enabled = !loading)
        SecondaryCheminButton("FERMER", onClose)
    }
}
