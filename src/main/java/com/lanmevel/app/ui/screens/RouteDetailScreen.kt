/*
 * Detail screen for one route, drawn as a LazyColumn from the state of RouteDetailViewModel. That
 * state is loading, an error with a retry button, or a success with the title, badges, a
 * start-point preview map, actions and fact cards. The offline card sends its download, estimate,
 * cancel and delete actions back to the same view model. The file also holds formatting helpers
 * that turn route data into the duration, surface, incident and distance text used in the fact
 * rows.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanmevel.app.data.repository.RouteRepositoryProvider
import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.domain.model.RouteSource
import com.lanmevel.app.domain.model.TerrainReliability
import com.lanmevel.app.ui.components.CheminChipTone
import com.lanmevel.app.ui.components.CheminErrorState
import com.lanmevel.app.ui.components.CheminFactRow
import com.lanmevel.app.ui.components.CheminLoadingState
import com.lanmevel.app.ui.components.CheminScreenTitle
import com.lanmevel.app.ui.components.CheminSectionTitle
import com.lanmevel.app.ui.components.CheminSpacing
import com.lanmevel.app.ui.components.CheminStatusChip
import com.lanmevel.app.ui.components.CheminSurfaceCard
import com.lanmevel.app.ui.components.DangerCheminButton
import com.lanmevel.app.ui.components.PrimaryCheminButton
import com.lanmevel.app.ui.components.RoutePreviewMap
import com.lanmevel.app.ui.components.SecondaryCheminButton
import com.lanmevel.app.ui.components.TrailMapPoint
import com.lanmevel.app.ui.components.TrailMapViewport
import com.lanmevel.app.ui.routes.RouteDetailUiState
import com.lanmevel.app.ui.routes.RouteDetailViewModel
import com.lanmevel.app.ui.theme.CheminMuted
import java.util.Locale

@Composable
fun RouteDetailScreen(
    routeId: String,
    onStartTrace: (String) -> Unit,
    onStartFollow: (String) -> Unit,
) {
    val context = LocalContext.current
    // The key includes the route id, so each route gets its own view model in the store instead of
    // reusing the first one created.
    val viewModel: RouteDetailViewModel = viewModel(
        key = "route-detail-$routeId",
        factory = RouteDetailViewModel.Factory(routeId, RouteRepositoryProvider.production, context),
    )
    val uiState by viewModel.uiState.collectAsState()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(CheminSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(CheminSpacing.l),
    ) {
        // The state is read once into a local value, so every branch below works on the same
        // snapshot.
        when (val state = uiState) {
            RouteDetailUiState.Loading -> item { CheminLoadingState("Chargement du parcours...") }
            is RouteDetailUiState.Error -> item {
                // Retry calls loadRoute again on the same view model.
                CheminErrorState("Parcours indisponible", state.message, onRetry = viewModel::loadRoute)
            }
            is RouteDetailUiState.Success -> {
                val route = state.route
                item {
                    CheminScreenTitle(
                        title = route.title,
                        subtitle = listOfNotNull(route.location.city, route.location.department).joinToString(" - "),
                    )
                }
                item {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(CheminSpacing.s)) {
                        // The origin badge is always shown in the success tone. The favourite and
                        // offline badges appear only when their flags are set.
                        CheminStatusChip(route.origin.toBadgeLabel(route.source), tone = CheminChipTone.Success)
                        if (state.isFavorite) CheminStatusChip("Favori", tone = CheminChipTone.Info)
                        if (state.isOffline) CheminStatusChip("Hors ligne", tone = CheminChipTone.Offline)
                    }
                }
                // The preview map is added only when both start coordinates are present. With
                // either one missing, the map item is omitted.
                route.location.startLatitude?.let { lat ->
                    route.location.startLongitude?.let { lon ->
                        item {
                            RoutePreviewMap(
                                modifier = Modifier.fillMaxWidth().height(220.dp).clipToBounds(),
                                routeTrack = emptyList(),
                                markers = listOf(TrailMapPoint(lat, lon, route.location.startLabel ?: route.title, route.id)),
                                viewport = TrailMapViewport(fitBounds = false),
                                interactive = false,
                                offlineTileRouteId = route.id.takeIf { state.mapMetadata?.mapOffline == true },
                            )
                        }
                    }
                }
                item { PrimaryCheminButton("DEMARRER LE PARCOURS", { onStartFollow(route.id) }) }
                item {
                    SecondaryCheminButton(
                        if (state.isFavorite) "RETIRER DES FAVORIS" else "AJOUTER AUX FAVORIS",
                        viewModel::toggleFavorite,
                    )
                }
                item { FactsCard("Distance et duree") { DistanceFacts(route) } }
                item { FactsCard("Denivele") { ElevationFacts(route) } }
                item { FactsCard("Surface") { SurfaceFacts(route) } }
                item { FactsCard("Fiabilite terrain") { ReliabilityFacts(route.terrainReliability, route) } }
                item { FactsCard("Incidents") { IncidentFacts(route.terrainReliability) } }
                item { FactsCard("Source") { SourceFacts(route) } }
                item { FactsCard("Trace GPX") { TraceFacts(route) { onStartTrace(route.id) } } }
                item { FactsCard("Hors ligne") { OfflineFacts(state, viewModel) } }
            }
        }
    }
}

@Composable
private fun FactsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    CheminSurfaceCard {
        CheminSectionTitle(title)
        content()
    }
}

@Composable
private fun ColumnScope.OfflineFacts(state: RouteDetailUiState.Success, viewModel: RouteDetailViewModel) {
    // The view model's message is shown first, whatever the offline state.
    state.message?.let { Text(it, color = CheminMuted, fontSize = 13.sp) }
    // A route that is not yet offline shows only the download button, disabled while a download is
    // in progress. The early return hides all the map controls.
    if (!state.isOffline) {
        PrimaryCheminButton("TELECHARGER HORS LIGNE", viewModel::downloadOffline, enabled = !state.isOfflineBusy)
        return
    }
    // For example: "Stockage: 2 Mo (GPX 40 Ko, carte 1.9 Mo)", with the units formatted by
    // formatBytes.
    state.offlineStorage?.let { FactRow("Stockage", "${formatBytes(it.totalBytes)} (GPX ${formatBytes(it.gpxBytes)}, carte ${formatBytes(it.mapBytes)})") }
    state.mapEstimate?.let {
        FactRow("Carte estimee", "${it.tileCount} tuiles, ${formatBytes(it.estimatedBytes)} (zoom ${it.minZoom}-${it.maxZoom})")
    }
    // Shows progress as valid tiles over expected tiles.
    state.mapProgress?.let { FactRow("Tuiles carte", "${it.validTiles} / ${it.expectedTiles}") }
    state.mapMetadata?.let { FactRow("Carte hors ligne", if (it.mapOffline) "Disponible" else "Partielle") }
    // While a map download runs, cancel is the only map action offered.
    if (state.isMapBusy) {
        SecondaryCheminButton("ANNULER LE TELECHARGEMENT", viewModel::cancelOfflineMapDownload)
    } else {
        SecondaryCheminButton("ESTIMER LA CARTE", viewModel::estimateOfflineMap)
        // Download is offered when there is no metadata or the map is only partial.
        if (state.mapMetadata?.mapOffline != true) PrimaryCheminButton("TELECHARGER LA CARTE", viewModel::downloadOfflineMap)
        // Delete is offered whenever metadata exists, including for a partial map.
        if (state.mapMetadata != null) DangerCheminButton("SUPPRIMER LA CARTE", viewModel::deleteOfflineMap)
    }
    // Disabled while either the route download or the map download is busy.
    DangerCheminButton("RETIRER DU HORS LIGNE", viewModel::deleteOffline, enabled = !state.isOfflineBusy && !state.isMapBusy)
}

@Composable
internal fun FactRow(label: String, value: String) {
    CheminFactRow(label, value)
}

@Composable
internal fun ColumnScope.SourceFacts(source: RouteSource?, validationLabel: String) {
    FactRow("Validation", validationLabel)
    // A null source gives "Information non disponible" for both the name and the licence. The
    // update date and the attribution are then left out.
    FactRow("Source", source?.name ?: "Information non disponible")
    FactRow("Licence", source?.license ?: "Information non disponible")
    source?.sourceUpdatedAt?.let { FactRow("Mise a jour source", it) }
    source?.attribution?.let { Text(it, color = CheminMuted, fontSize = 12.sp) }
}

// One row per known duration, e.g. "Duree Randonnee" -> "2 h 30".
internal fun durationRows(route: Route): List<Pair<String, String>> =
    route.times
        .mapNotNull { time ->
            val value = time.label?.takeIf { it.isNotBlank() } ?: time.minutes?.let(::formatMinutes) ?: return@mapNotNull null
            "Duree ${time.activity.toLabel()}" to value
        }
        .ifEmpty { listOf("Duree" to "Information non disponible") }

/**
 * Under an hour gives minutes only: 45 gives "45 min". Otherwise the hours are followed by
 * zero-padded minutes: 150 gives "2 h 30" and 60 gives "1 h 00".
 */
private fun formatMinutes(minutes: Int): String =
    if (minutes < 60) "$minutes min" else "${minutes / 60} h ${"%02d".format(minutes % 60)}"

internal fun surfaceSummary(route: Route): String =
    route.terrain?.takeIf { it.isNotBlank() } ?: "Information insuffisante"

internal fun incidentLongLabel(terrain: TerrainReliability?): String {
    // Missing terrain data, or a null active count, gives "Information insuffisante".
    val active = terrain?.activeIncidentsCount ?: return "Information insuffisante"
    if (active == 0) return "Aucun incident actif signale"
    // A null blocking count is treated as 0. For example, 3 active and 1 blocking gives "3
    // incident(s) actif(s), dont 1 bloquant(s)".
    val blocking = terrain.blockingIncidentsCount ?: 0
    return "$active incident(s) actif(s)" + if (blocking > 0) ", dont $blocking bloquant(s)" else ""
}

// French decimal comma and one digit: 12.34 gives "12,3".
internal fun formatDistanceKm(km: Double): String = String.format(Locale.FRANCE, "%.1f", km)
