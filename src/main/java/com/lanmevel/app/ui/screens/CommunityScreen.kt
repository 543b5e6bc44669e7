/*
 * Shows the field community screen: a tab row picks the activity feed filter, and the nearby tab
 * also lists scout missions, runs one active mission and records a GPS track for it. The feed and
 * mission effects both restart when missionsKey changes. Every mission action goes through
 * missionAction, which shows the returned message and bumps that key so both lists reload. While a
 * mission is active, MissionTrackEffect appends locations to track, and coverageOf and
 * trackDistance turn that track into the figures shown on the card and sent on completion.
 */
package com.lanmevel.app.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.lanmevel.app.data.community.CommunityLoadResult
import com.lanmevel.app.data.community.CommunityRepository
import com.lanmevel.app.data.missions.MissionRepository
import com.lanmevel.app.data.remote.CommunityActivityDto
import com.lanmevel.app.domain.model.ScoutMission
import com.lanmevel.app.ui.components.CheminChipTone
import com.lanmevel.app.ui.components.CheminEmptyState
import com.lanmevel.app.ui.components.CheminLoadingState
import com.lanmevel.app.ui.components.CheminOfflineState
import com.lanmevel.app.ui.components.CheminScreenTitle
import com.lanmevel.app.ui.components.CheminSectionTitle
import com.lanmevel.app.ui.components.CheminSpacing
import com.lanmevel.app.ui.components.CheminStatusChip
import com.lanmevel.app.ui.components.CheminSurfaceCard
import com.lanmevel.app.ui.components.CheminTypography
import com.lanmevel.app.ui.components.PrimaryCheminButton
import com.lanmevel.app.ui.components.TerrainActionRow
import com.lanmevel.app.ui.theme.CheminDark
import com.lanmevel.app.ui.theme.CheminGreen
import com.lanmevel.app.ui.theme.CheminMuted
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * The first value of each pair is what observation holds and what MissionRepository.complete
 * receives; "ok" matches the default given to observation.
 */
private val missionObservations = listOf("ok" to "Praticable", "hindered" to "Gene", "blocked" to "Impraticable")

@Composable
fun CommunityScreen(
    onOpenRoutes: () -> Unit,
    onOpenMap: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once and remembered, so missions and the feed are queried with the position found when
    // the screen entered composition; a null position passes null coordinates to both
    // repositories.
    val position = remember { currentGeoPoint(context) }
    var tab by remember { mutableStateOf(CommunityTab.Nearby) }
    var feed by remember { mutableStateOf<CommunityLoadResult?>(null) }
    var missions by remember { mutableStateOf<List<ScoutMission>?>(null) }
    var active by remember { mutableStateOf<ScoutMission?>(null) }
    // Set when a start succeeds; completion sends the elapsed whole seconds, e.g. 125 400 ms later
    // gives 125.
    var startedAt by remember { mutableStateOf(0L) }
    var observation by remember { mutableStateOf("ok") }
    var missionMessage by remember { mutableStateOf<String?>(null) }
    // A counter whose value matters only when it changes: both LaunchedEffects below are keyed on
    // it, so each increment reloads the missions and the feed.
    var missionsKey by remember { mutableStateOf(0) }
    // A snapshot list, so each appended point recomposes the active mission card with a fresh
    // coverage and point count.
    val track = remember { mutableStateListOf<Location>() }

    // Restarts on a tab change or a missions reload; setting feed to null first makes the loading
    // row show until the new result arrives, e.g. switching to MyRoutes requests the feed with
    // "parcours".
    LaunchedEffect(tab, missionsKey) {
        feed = null
        val filter = when (tab) {
            CommunityTab.Nearby -> null
            CommunityTab.MyRoutes -> "parcours"
            CommunityTab.Activity -> "activite"
        }
        feed = CommunityRepository.feed(context, filter, 15, position?.latitude, position?.longitude)
    }
    // missions is not reset to null here, so the previous list stays on screen during a reload; on
    // failure the list becomes empty and the offline text replaces any message the last mission
    // action set.
    LaunchedEffect(missionsKey) {
        missions = MissionRepository.nearby(position?.latitude, position?.longitude).getOrElse {
            missionMessage = "Missions indisponibles hors connexion."
            emptyList()
        }
    }
    // The effect exists only while a mission is active; when active returns to null it leaves
    // composition and its listener is removed.
    if (active != null) MissionTrackEffect(context) { track += it }

    // Runs the action on the screen's coroutine scope and shows the string it returns; a 401
    // failure asks the user to sign in and any other failure gives a generic message. missionsKey
    // is bumped in both cases, so missions and feed reload after every action.
    fun missionAction(action: suspend () -> String) {
        scope.launch {
            missionMessage = runCatching { action() }.getOrElse { error ->
                if ((error as? HttpException)?.code() == 401) "Connectez-vous pour participer aux missions." else "Action impossible pour le moment."
            }
            missionsKey += 1
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().navigationBarsPadding(),
        contentPadding = PaddingValues(CheminSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(CheminSpacing.l),
    ) {
        item { CheminScreenTitle("COMMUNAUTE TERRAIN", "Missions, incidents et chemins verifies") }
        item {
            // Tabs are drawn from CommunityTab.entries in order, so the enum ordinal is also the
            // index of the selected tab.
            TabRow(selectedTabIndex = tab.ordinal, containerColor = CheminDark, contentColor = CheminGreen) {
                CommunityTab.entries.forEach { entry ->
                    Tab(selected = tab == entry, onClick = { tab = entry }, text = { Text(entry.label) })
                }
            }
        }
        // Missions load whatever the tab, but this section is only shown on the nearby tab.
        if (tab == CommunityTab.Nearby) {
            item { CheminSectionTitle("MISSIONS ECLAIREUR", if (position == null) "Position inconnue : missions de toute la zone." else null) }
            missionMessage?.let { text -> item { Text(text, color = CheminGreen, fontSize = CheminTypography.body) } }
            active?.let { mission ->
                item {
                    CheminSurfaceCard(borderAlpha = 0.6f) {
                        CheminStatusChip("EN COURS", tone = CheminChipTone.Info)
                        Text(mission.label, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Black)
                        // Coverage is recomputed from the live track on every recomposition, so
                        // once per new point.
                        Text(
                            "Couverture ${mission.coverageOf(track)} % (minimum ${mission.minimumCoveragePct} %) - ${track.size} points",
                            color = CheminMuted,
                            fontSize = CheminTypography.body,
                        )
                        ExplorationChoiceRow(missionObservations, observation) { observation = it }
                        TerrainActionRow(
                            primaryText = "TERMINER",
                            onPrimary = {
                                val points = track.toList()
                                missionAction {
                                    // Distance is in metres, as Location.distanceTo gives it, and
                                    // duration is in whole seconds since startedAt; getOrThrow
                                    // hands a failure to missionAction's error message.
                                    val done = MissionRepository.complete(
                                        mission, mission.coverageOf(points), points.trackDistance(),
                                        ((System.currentTimeMillis() - startedAt) / 1000).toInt(), points.size, observation,
                                    ).getOrThrow()
                                    // Only a mission the server reports as complete ends tracking;
                                    // otherwise it stays active and the user can keep walking and
                                    // press TERMINER again.
                                    if (done.missionComplete) active = null
                                    done.message ?: "Couverture ${done.coveragePct} %, +${done.xpAwarded} XP."
                                }
                            },
                            secondaryText = "ABANDONNER",
                            onSecondary = {
                                missionAction {
                                    // If abandon fails, getOrThrow throws before active is
                                    // cleared, so the mission stays active.
                                    MissionRepository.abandon(mission.id).getOrThrow()
                                    active = null
                                    "Mission abandonnee."
                                }
                            },
                        )
                    }
                }
            }
            val list = missions
            // Null means the first load is still running. In the non-empty case the active mission
            // is filtered out because its own card is shown above, and cards offer a start button
            // only while no mission is active, so at most one runs at a time.
            when {
                list == null -> item { CheminLoadingState("Recherche des missions...") }
                list.isEmpty() -> item { CheminEmptyState("Aucune mission", "Aucun chemin a verifier autour de vous.") }
                else -> items(list.filter { it.id != active?.id }, key = { it.id }) { mission ->
                    MissionCard(mission, canStart = active == null) {
                        missionAction {
                            // If start fails, getOrThrow throws before active, startedAt or track
                            // change; clearing the track drops points left from an earlier mission
                            // so coverage starts at 0.
                            active = MissionRepository.start(mission.id).getOrThrow()
                            startedAt = System.currentTimeMillis()
                            track.clear()
                            "Mission demarree : parcourez le chemin puis terminez."
                        }
                    }
                }
            }
            item { CheminSectionTitle("ACTIVITE AUTOUR", null) }
        }
        // Copied to a local for smart casts; an offline result shows its banner above whatever
        // entries it carries, and the empty state appears only when online with no entries.
        val current = feed
        when {
            current == null -> item { CheminLoadingState("Chargement de l'activite...") }
            else -> {
                if (current.offline) item { CheminOfflineState(description = current.message.orEmpty()) }
                val entries = current.feed.items.orEmpty()
                if (entries.isEmpty() && !current.offline) {
                    item { CheminEmptyState("Rien pour le moment", "Aucune activite recente ici.") }
                }
                items(entries) { entry -> CommunityActivityCard(entry) }
            }
        }
        item { TerrainActionRow("TOUS LES PARCOURS", onOpenRoutes, "VOIR LA CARTE", onOpenMap) }
    }
}

/**
 * Chips show XP, distance when known, and the incident count only above zero; each of the why,
 * terrain status and last-verified lines is shown only when not null, and the start button is left
 * out when canStart is false.
 */
@Composable
private fun MissionCard(mission: ScoutMission, canStart: Boolean, onStart: () -> Unit) {
    CheminSurfaceCard {
        Row(horizontalArrangement = Arrangement.spacedBy(CheminSpacing.s)) {
            CheminStatusChip("+${mission.xpPotential} XP", tone = CheminChipTone.Success)
            mission.distanceFromUserMeters?.let { CheminStatusChip(followDistance(it.toDouble())) }
            if (mission.activeIncidentsCount > 0) CheminStatusChip("${mission.activeIncidentsCount} incident(s)", tone = CheminChipTone.Warning)
        }
        Text(mission.label, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Black)
        listOfNotNull(mission.why, mission.terrainStatusLabel, mission.lastVerifiedLabel?.let { "Derniere verification : $it" }).forEach {
            Text(it, color = CheminMuted, fontSize = CheminTypography.body)
        }
        if (canStart) PrimaryCheminButton(text = "DEMARRER LA MISSION", onClick = onStart)
    }
}

/**
 * The type chip turns to warning tone when the entry has an incident; the footer joins the
 * non-null actor name, relative time and XP with " - ", e.g. no actor, "2 h" and 10 XP gives "2 h
 * - +10 XP".
 */
@Composable
private fun CommunityActivityCard(entry: CommunityActivityDto) {
    CheminSurfaceCard {
        Row(horizontalArrangement = Arrangement.spacedBy(CheminSpacing.s)) {
            entry.typeLabel?.let { CheminStatusChip(it.uppercase(), tone = if (entry.incident != null) CheminChipTone.Warning else CheminChipTone.Success) }
            entry.distanceLabel?.let { CheminStatusChip(it) }
        }
        Text(entry.title.orEmpty(), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Black)
        entry.summary?.let { Text(it, color = CheminMuted, fontSize = CheminTypography.body) }
        Text(
            listOfNotNull(entry.actor?.displayName, entry.relativeTime, entry.xp?.let { "+$it XP" }).joinToString(" - "),
            color = CheminMuted,
            fontSize = CheminTypography.caption,
        )
    }
}

/**
 * Registers a GPS listener once when it enters composition (the Unit key) and removes it on
 * dispose; updates come at most every 2 000 ms with no minimum distance and on the main looper, so
 * onLocation runs on the main thread.
 */
@SuppressLint("MissingPermission")
@Composable
private fun MissionTrackEffect(context: Context, onLocation: (Location) -> Unit) {
    DisposableEffect(Unit) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = LocationListener { onLocation(it) }
        // Without permission this throws: no point is collected and the coverage stays at 0 %.
        runCatching { manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2_000L, 0f, listener, Looper.getMainLooper()) }
        onDispose { manager.removeUpdates(listener) }
    }
}

/** Share of the mission's points passed within 40 m. */
private fun ScoutMission.coverageOf(track: List<Location>): Int {
    // Returns a whole percentage rounded down, and the empty check also avoids dividing by zero;
    // e.g. 7 of 9 geometry points within 40 m of some track point gives 700 / 9 = 77.
    if (geometry.isEmpty() || track.isEmpty()) return 0
    val result = FloatArray(1)
    // Each geometry point is checked against track points until one is within 40 m, so the cost
    // grows with geometry size times track size; result is reused as distanceBetween's output
    // array.
    val covered = geometry.count { point ->
        track.any {
            Location.distanceBetween(point.latitude, point.longitude, it.latitude, it.longitude, result)
            result[0] <= 40f
        }
    }
    return covered * 100 / geometry.size
}

/**
 * Sum of straight-line gaps between consecutive points in metres; a track with fewer than two
 * points gives 0.0.
 */
private fun List<Location>.trackDistance(): Double = zipWithNext { a, b -> a.distanceTo(b).toDouble() }.sum()
