/*
 * Shows one route's GPS trace on a full-screen map, with the view chosen from the state a
 * per-route view model emits. RouteTraceScreen collects that state and switches between a loading
 * view, an error card whose retry asks the view model to reload, and the map content. The map
 * content stacks a back button and a route summary card over OsmTrackMap. OsmTrackMap converts
 * track points to map points and adds start and end markers. It passes an offline tile route id
 * only when the route's map was stored offline and the device lacks a validated internet
 * connection.
 */
package com.lanmevel.app.ui.screens

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanmevel.app.data.offline.OfflineMapRepository
import com.lanmevel.app.domain.model.GpxPoint
import com.lanmevel.app.domain.model.GpxTrack
import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.ui.components.RoutePreviewMap
import com.lanmevel.app.ui.components.TrailMapPoint
import com.lanmevel.app.ui.components.TrailMapViewport
import com.lanmevel.app.ui.routes.RouteTraceUiState
import com.lanmevel.app.ui.routes.RouteTraceViewModel
import com.lanmevel.app.ui.theme.CheminDark
import com.lanmevel.app.ui.theme.CheminGreen
import com.lanmevel.app.ui.theme.CheminMuted
import com.lanmevel.app.ui.theme.CheminSurface
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The view model key embeds routeId, so each route gets its own instance in the owning store; with
 * the default class-name key, opening a second route under the same owner would reuse the first
 * instance and ignore the new factory arguments.
 */
@Composable
fun RouteTraceScreen(
    routeId: String,
    onBack: () -> Unit,
    viewModel: RouteTraceViewModel = viewModel(
        key = "route-trace-$routeId",
        factory = RouteTraceViewModel.Factory(routeId, LocalContext.current)
    )
) {
    // collectAsState recomposes the screen on each emission; the when below copies it into a local
    // val so smart casts to Error and Success work on the delegated property.
    val uiState by viewModel.uiState.collectAsState()

    // Retry passes loadTrace as a reference, so the same view model reloads and its next state
    // flows back into this branch.
    when (val state = uiState) {
        RouteTraceUiState.Loading -> TraceLoading(onBack = onBack)
        is RouteTraceUiState.Error -> TraceError(
            message = state.message,
            onBack = onBack,
            onRetry = viewModel::loadTrace
        )

        is RouteTraceUiState.Success -> TraceMapContent(
            route = state.route,
            track = state.track,
            onBack = onBack
        )
    }
}

@Composable
private fun TraceLoading(onBack: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CheminDark)
            .padding(18.dp)
    ) {
        // The back button stays usable while loading; it sits top-left while the spinner is
        // centered.
        TraceBackButton(onBack = onBack, modifier = Modifier.align(Alignment.TopStart))
        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(color = CheminGreen)
            Text("Chargement de la trace...", color = CheminMuted)
        }
    }
}

@Composable
private fun TraceError(
    message: String,
    onBack: () -> Unit,
    onRetry: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CheminDark)
            .padding(18.dp)
    ) {
        // As in the loading view, the back button remains reachable while the error card is shown.
        TraceBackButton(onBack = onBack, modifier = Modifier.align(Alignment.TopStart))
        Card(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = CheminSurface),
            border = BorderStroke(1.dp, CheminGreen.copy(alpha = 0.35f))
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Erreur de chargement", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
                // The error message from the Error state is shown as-is below the fixed heading.
                Text(message, color = CheminMuted, fontSize = 14.sp, lineHeight = 20.sp)
                Button(
                    onClick = onRetry,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = CheminGreen, contentColor = CheminDark)
                ) {
                    Text("Reessayer")
                }
            }
        }
    }
}

@Composable
private fun TraceMapContent(
    route: Route,
    track: GpxTrack,
    onBack: () -> Unit
) {
    // Box draws children in order, so the map is painted first and the back button and summary sit
    // on top of it.
    Box(modifier = Modifier.fillMaxSize()) {
        OsmTrackMap(track = track)
        TraceBackButton(
            onBack = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(12.dp)
        )
        // The start padding of 84dp keeps the summary card clear of the back button, which shares
        // the top-left corner.
        TraceSummary(
            route = route,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(start = 84.dp, top = 12.dp, end = 12.dp)
        )
    }
}

@Composable
private fun OsmTrackMap(track: GpxTrack) {
    val context = LocalContext.current
    // init runs on each recomposition, before metadata is read below.
    OfflineMapRepository.init(context)
    // Offline tiles are used only when the route's map is downloaded and the device has no network.
    val offlineMapRouteId = track.routeId
        .takeIf { OfflineMapRepository.metadata(it)?.mapOffline == true }
    // Network state is read during composition and rechecked only when this recomposes; for
    // example, a downloaded map with working Wi-Fi yields null, so online tiles are used.
    val effectiveOfflineRouteId = offlineMapRouteId?.takeIf { !context.hasNetworkConnection() }
    // Points keep the track's order and carry no labels; only markers are labelled.
    val points = track.points.map { TrailMapPoint(it.latitude, it.longitude) }
    RoutePreviewMap(
        modifier = Modifier.fillMaxSize(),
        routeTrack = points,
        markers = traceMarkers(track),
        viewport = TrailMapViewport(),
        interactive = true,
        offlineTileRouteId = effectiveOfflineRouteId
    )
}

/**
 * Both ends within 75 m, as on a loop, give one combined marker at the start. Ends 120 m apart
 * give two markers. A missing end leaves only the other marker, and if both are missing the list
 * is empty.
 */
private fun traceMarkers(track: GpxTrack): List<TrailMapPoint> {
    val start = track.start
    val end = track.end
    // The comparison is strict, so ends exactly 75 m apart still get two markers.
    if (start != null && end != null && distanceMeters(start, end) < 75.0) {
        return listOf(TrailMapPoint(start.latitude, start.longitude, "Depart / arrivee"))
    }
    return listOfNotNull(
        start?.let { TrailMapPoint(it.latitude, it.longitude, "Depart") },
        end?.let { TrailMapPoint(it.latitude, it.longitude, "Arrivee") }
    )
}

@Composable
private fun TraceBackButton(onBack: () -> Unit, modifier: Modifier = Modifier) {
    IconButton(
        onClick = onBack,
        modifier = modifier.background(CheminSurface.copy(alpha = 0.92f), RoundedCornerShape(8.dp))
    ) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
    }
}

@Composable
private fun TraceSummary(route: Route, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = CheminSurface.copy(alpha = 0.94f)),
        border = BorderStroke(1.dp, CheminGreen.copy(alpha = 0.35f))
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(route.title, color = CheminGreen, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // A null distance shows "Distance ?"; otherwise the value's own string form is
                // followed by " km".
                Text(route.distanceKm?.let { "$it km" } ?: "Distance ?", color = Color.White, fontSize = 13.sp)
                Text(route.difficulty ?: "Niveau ?", color = Color.White, fontSize = 13.sp)
            }
            // Blank parts are dropped before joining, so the " - " separator appears only between
            // two non-empty labels and never dangles when one is blank.
            Text(
                listOf(route.activities.joinToLabel(), route.origin.toBadgeLabel(route.source))
                    .filter { it.isNotBlank() }
                    .joinToString(" - "),
                color = CheminMuted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Returns true only when the active network reports both INTERNET and VALIDATED, the latter
 * meaning the system confirmed real connectivity. A missing service, network or capabilities
 * object returns false, which lets offline tiles be chosen. These calls need the
 * ACCESS_NETWORK_STATE permission.
 */
private fun Context.hasNetworkConnection(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return false
    val network = cm.activeNetwork ?: return false
    val capabilities = cm.getNetworkCapabilities(network) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}

// Haversine distance between two points, in meters.
private fun distanceMeters(first: GpxPoint, second: GpxPoint): Double {
    // Mean Earth radius in meters, which sets the unit of the result.
    val earthRadius = 6_371_000.0
    val dLat = Math.toRadians(second.latitude - first.latitude)
    val dLon = Math.toRadians(second.longitude - first.longitude)
    val lat1 = Math.toRadians(first.latitude)
    val lat2 = Math.toRadians(second.latitude)
    // a is the squared half-chord between the points on a unit sphere; 0.0005° of latitude alone
    // gives about 55.6 m, under the 75 m marker threshold.
    val a = sin(dLat / 2).pow(2) +
        cos(lat1) * cos(lat2) * sin(dLon / 2).pow(2)
    // c is the central angle in radians, from 0 for identical points up to π for antipodal ones.
    val c = 2 * atan2(sqrt(a), sqrt(1 - a))
    return earthRadius * c
}
