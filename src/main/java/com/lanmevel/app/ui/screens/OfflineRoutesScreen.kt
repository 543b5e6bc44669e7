/*
 * Shows the routes kept offline on the phone as a scrollable list, with the total storage used and
 * one card per route. OfflineRoutesScreen reads the route list and the total size from
 * OfflineRouteRepository. It re-reads them when the repository's observed value changes or when a
 * local counter is bumped after a deletion. Each card gets its route's byte breakdown and
 * callbacks for opening the route sheet or trace. Its two delete actions run in a coroutine, show
 * a status message and bump the counter. The helper functions format the labels, distances and
 * byte sizes, using French number formatting.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanmevel.app.data.offline.OfflineMapRepository
import com.lanmevel.app.data.offline.OfflineRouteMetadata
import com.lanmevel.app.data.offline.OfflineRouteRepository
import com.lanmevel.app.data.offline.OfflineRouteStorage
import com.lanmevel.app.ui.components.CheminChipTone
import com.lanmevel.app.ui.components.CheminEmptyState
import com.lanmevel.app.ui.components.CheminScreenTitle
import com.lanmevel.app.ui.components.CheminStatusChip
import com.lanmevel.app.ui.components.DangerCheminButton
import com.lanmevel.app.ui.components.SecondaryCheminButton
import com.lanmevel.app.ui.theme.CheminGreen
import com.lanmevel.app.ui.theme.CheminMuted
import com.lanmevel.app.ui.theme.CheminSurface

import java.util.Locale

import kotlinx.coroutines.launch

@Composable
fun OfflineRoutesScreen(
    onOpenRoute: (String) -> Unit,
    onOpenTrace: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both repositories are initialized with the context before any read below. These calls run on
    // every recomposition, not only the first.
    OfflineRouteRepository.init(context)
    OfflineMapRepository.init(context)
    // The collected value is used only as a remember key and is never read for its content. Any
    // new emission makes the route list and the total size be read again.
    val offlineStateVersion by OfflineRouteRepository.observeOfflineRoutes().collectAsState()
    // Bumped after a deletion so the lists and sizes below are read again.
    var storageVersion by remember { mutableStateOf(0) }
    // Both this list and the total below stay cached across recompositions and are recomputed only
    // when one of the two keys changes. A deletion does not reach the screen until the deletion
    // callback bumps storageVersion or the repository emits.
    val offlineRoutes = remember(offlineStateVersion, storageVersion) { OfflineRouteRepository.getOfflineRoutes() }
    val totalOfflineBytes = remember(offlineStateVersion, storageVersion) { OfflineRouteRepository.totalStorageBytes() }
    // Null hides the status line. Each deletion callback sets it on success or failure, and it
    // stays until the next deletion replaces it.
    var message by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        CheminScreenTitle(
            title = "Parcours hors ligne",
            subtitle = "Fiches et traces GPX telechargees sur ce telephone."
        )

        Text(
            text = "Stockage hors ligne : ${formatBytes(totalOfflineBytes)}",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )

        Text(
            text = "Le fond de carte est telecharge separement pour chaque parcours.",
            color = CheminMuted,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )

        // orEmpty is needed because message is a delegated property, so Kotlin cannot smart-cast
        // it to non-null after the check.
        if (message != null) {
            Text(message.orEmpty(), color = CheminMuted, fontSize = 13.sp)
        }

        if (offlineRoutes.isEmpty()) {
            CheminEmptyState(
                title = "Aucun parcours hors ligne",
                description = "Ouvrez une fiche parcours puis telechargez son GPX pour l'ajouter ici."
            )
        } else {
            // The storage breakdown is fetched per route during composition and is not remembered.
            // It is therefore read again on every recomposition of this screen.
            offlineRoutes.forEach { route ->
                OfflineRouteCard(
                    route = route,
                    storage = OfflineRouteRepository.storage(route.routeId),
                    onOpenRoute = { onOpenRoute(route.routeId) },
                    onOpenTrace = { onOpenTrace(route.routeId) },
                    onDeleteMap = {
                        scope.launch {
                            // Only the map tiles are removed, which is why the success message
                            // says the GPX stays. On failure the exception's message is shown, or
                            // a fixed text when it is null, and the counter is left unchanged, so
                            // nothing is reloaded.
                            OfflineMapRepository.deleteMap(route.routeId)
                                .onSuccess {
                                    message = "Carte supprimee. Le GPX reste disponible."
                                    storageVersion++
                                }
                                .onFailure { message = it.message ?: "Suppression carte impossible." }
                        }
                    },
                    onDelete = {
                        scope.launch {
                            // Removes the route's whole offline data. As with the map deletion,
                            // only success bumps the counter and reloads the list and the sizes.
                            OfflineRouteRepository.deleteOfflineRoute(route.routeId)
                                .onSuccess {
                                    message = "Parcours supprime du hors ligne."
                                    storageVersion++
                                }
                                .onFailure { message = it.message ?: "Suppression impossible." }
                        }
                    }
                )
            }
        }
    }
}

@Composable
private fun OfflineRouteCard(
    route: OfflineRouteMetadata,
    storage: OfflineRouteStorage,
    onOpenRoute: () -> Unit,
    onOpenTrace: () -> Unit,
    onDeleteMap: () -> Unit,
    onDelete: () -> Unit
) {
    // Tapping anywhere on the card opens the route sheet, which is the same action as the FICHE
    // button below.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpenRoute),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = CheminSurface),
        border = BorderStroke(1.dp, CheminGreen.copy(alpha = 0.24f))
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.DownloadDone, contentDescription = null, tint = CheminGreen)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text(
                        text = route.title,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Black,
                        lineHeight = 20.sp
                    )
                    // Joins whichever of distance and difficulty are present. For example, 12.34
                    // km and "Moyen" give "12,3 km - Moyen". When both are null the list is empty,
                    // the joined text is blank, and "Informations locales" is shown instead.
                    Text(
                        text = listOfNotNull(
                            route.distanceKm?.let { "${formatKm(it)} km" },
                            route.difficulty
                        ).joinToString(" - ").ifBlank { "Informations locales" },
                        color = CheminMuted,
                        fontSize = 13.sp
                    )
                }
            }

            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                CheminStatusChip(text = "GPX hors ligne", tone = CheminChipTone.Offline)
                // Only the exact code "opendata" gets the warning tone. Every other origin,
                // including unknown ones, gets the success tone, while its label still comes from
                // toDisplayOrigin.
                CheminStatusChip(
                    text = route.origin.toDisplayOrigin(),
                    tone = if (route.origin == "opendata") CheminChipTone.Warning else CheminChipTone.Success
                )
                // The verification and license chips are added only when the value is non-null and
                // not blank.
                route.verificationStatus?.takeIf { it.isNotBlank() }?.let {
                    CheminStatusChip(text = it, tone = CheminChipTone.Neutral)
                }
                route.license?.takeIf { it.isNotBlank() }?.let {
                    CheminStatusChip(text = it, tone = CheminChipTone.Info)
                }
            }

            route.attribution?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    color = CheminMuted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )
            }

            // All three figures come from the same storage snapshot that was passed in, each
            // formatted with formatBytes.
            Text(
                text = "GPX : ${formatBytes(storage.gpxBytes)}  |  Carte : ${formatBytes(storage.mapBytes)}  |  Total : ${formatBytes(storage.totalBytes)}",
                color = CheminMuted,
                fontSize = 12.sp,
                lineHeight = 16.sp
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                SecondaryCheminButton(
                    text = "FICHE",
                    onClick = onOpenRoute,
                    modifier = Modifier.weight(1f),
                    minHeight = 46.dp
                )
                SecondaryCheminButton(
                    text = "TRACE",
                    onClick = onOpenTrace,
                    modifier = Modifier.weight(1f),
                    minHeight = 46.dp
                )
            }
            // The map deletion button appears only when map bytes are above zero, so a route
            // without a stored map shows just the full deletion button.
            if (storage.mapBytes > 0L) {
                DangerCheminButton(
                    text = "SUPPRIMER LA CARTE",
                    onClick = onDeleteMap,
                    minHeight = 46.dp
                )
            }
            // This button is always present. It calls the callback that deletes the whole offline
            // route, GPX included.
            DangerCheminButton(
                text = "SUPPRIMER TOUT LE HORS LIGNE",
                onClick = onDelete,
                minHeight = 46.dp
            )
        }
    }
}

/**
 * Maps the stored origin codes to display labels. Any other value, including an empty string,
 * becomes "Origine locale".
 */
private fun String.toDisplayOrigin(): String = when (this) {
    "opendata" -> "OpenData"
    "community" -> "Communaute"
    "chemin_libre" -> "Chemin Libre"
    else -> "Origine locale"
}

/**
 * Formats with one decimal and the French comma separator, so 8.0 gives "8,0" and 12.34 gives
 * "12,3".
 */
private fun formatKm(value: Double): String = String.format(Locale.FRANCE, "%.1f", value)

/**
 * Uses binary units, where 1 Ko is 1024 bytes and 1 Mo is 1024 × 1024 bytes. Megabytes get one
 * decimal with a comma, so 1572864 gives "1,5 Mo". Kilobytes use integer division, so 1536 gives
 * "1 Ko". Anything below 1024, including zero and negative values, is shown as raw bytes, such as
 * "500 o".
 */
internal fun formatBytes(bytes: Long): String {
    val mb = 1024L * 1024L
    val kb = 1024L
    return when {
        bytes >= mb -> String.format(Locale.FRANCE, "%.1f Mo", bytes / mb.toDouble())
        bytes >= kb -> "${bytes / kb} Ko"
        else -> "$bytes o"
    }
}
