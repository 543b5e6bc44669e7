/*
 * Builds the card for one planned route: a title, a map with a recenter button over it, the chain
 * of stops with straight-line leg lengths, summary rows and notices, then either live navigation
 * figures and controls, a publish button once the matching session has finished, or nothing. The
 * composable holds no state of its own. Every figure comes from the route, the session snapshot
 * and the metrics passed in, and every action leaves through a callback. The private helpers below
 * format distances, durations, the arrival clock time and the instruction labels.
 */
package com.lanmevel.app.ui.screens

import android.location.Location
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import com.lanmevel.app.domain.model.NavigationMetrics
import com.lanmevel.app.domain.model.PlannedRoute
import com.lanmevel.app.domain.model.RoutePlan
import com.lanmevel.app.domain.model.TrackingSessionSnapshot
import com.lanmevel.app.domain.model.TrackingStatus
import com.lanmevel.app.domain.model.isPaused
import com.lanmevel.app.ui.components.CheminColors
import com.lanmevel.app.ui.components.CheminTouch
import com.lanmevel.app.ui.components.ProductMetric
import com.lanmevel.app.ui.components.PrimaryCheminButton
import com.lanmevel.app.ui.components.SecondaryCheminButton
import com.lanmevel.app.ui.follow.ARRIVED_METERS
import com.lanmevel.app.ui.follow.OFF_ROUTE_METERS
import com.lanmevel.app.ui.theme.CheminDark
import com.lanmevel.app.ui.theme.CheminGreen
import com.lanmevel.app.ui.theme.CheminMuted
import com.lanmevel.app.ui.theme.CheminSurface

// Preview card for a planned route; switches to live navigation controls while the matching session runs.
@Composable
internal fun RoutePreviewAndNavigation(
    route: PlannedRoute,
    session: TrackingSessionSnapshot,
    sessionMatchesRoute: Boolean,
    metrics: NavigationMetrics?,
    message: String?,
    centerRequest: Int,
    onRecenter: () -> Unit,
    onStartNavigation: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onFinish: () -> Unit,
    onShareFinishedActivity: () -> Unit,
    onReport: () -> Unit,
    onRecalculate: () -> Unit,
) {
    Card(
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = CheminSurface),
        border = BorderStroke(1.dp, CheminGreen.copy(alpha = 0.35f)),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.padding(14.dp),
        ) {
            Text(route.plan.destination?.label ?: "Itineraire", color = CheminGreen, fontWeight = FontWeight.Black)
            // This is the exact complement of the condition at the navigation block below, so
            // either the start button or the live controls show, never both. A finished session
            // for this route still shows the start button, next to the publish button.
            if (!sessionMatchesRoute || (session.status != TrackingStatus.ACTIVE && !session.status.isPaused)) {
                Button(
                    onClick = onStartNavigation,
                    enabled = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = CheminGreen, contentColor = CheminDark),
                    shape = RoundedCornerShape(8.dp),
                ) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = null)
                    Spacer(Modifier.size(8.dp))
                    Text("Demarrer navigation GPS")
                }
            }
            Box(contentAlignment = Alignment.TopStart) {
                // The map gets the session's last location and the centerRequest value as they
                // are. The overlaid button only calls onRecenter and changes nothing in this
                // composable.
                PlannedRouteMap(
                    route = route,
                    userLocation = session.lastLocation,
                    centerRequest = centerRequest,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(260.dp)
                        .clipToBounds(),
                )
                IconButton(
                    onClick = onRecenter,
                    enabled = true,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .background(CheminSurface.copy(alpha = .9f), RoundedCornerShape(8.dp)),
                ) {
                    Icon(Icons.Filled.MyLocation, contentDescription = "Recentrer")
                }
            }
            // The chain lists each stop with its straight-line leg length. These lengths are not
            // the routed distance in the Distance row that follows.
            RouteStepChain(route.plan)
            SummaryRow("Distance", formatDistance(route.distanceMeters))
            SummaryRow("Duree estimee", formatDurationSeconds(route.durationSeconds))
            // The count is waypoints plus two for the start and the destination, even when either
            // of them is null. For example, 3 waypoints show 5.
            SummaryRow("Etapes", (route.plan.waypoints.size + 2).toString())
            SummaryRow("Profil", "${route.plan.activity.label} - ${route.plan.preference.label}")
            SummaryRow("Moteur", route.profile)
            Text(
                "Les conditions et autorisations peuvent evoluer. Respectez la signalisation et les restrictions rencontrees sur le terrain.",
                color = CheminMuted,
                fontSize = 12.sp,
            )

            if (sessionMatchesRoute && (session.status == TrackingStatus.ACTIVE || session.status.isPaused)) {
                Text("NAVIGATION GPS", color = Color.White, fontWeight = FontWeight.Bold)
                // When metrics is null, the arrival banner, figures, progress bar and off-route
                // warning are all hidden. The pause, finish and report controls below still show.
                metrics?.let { metrics ->
                    if (metrics.remainingMeters < ARRIVED_METERS) {
                        // The banner only adds to the figures; it does not replace them or end the
                        // session. The finish button stays the only way out.
                        Text("VOUS ETES ARRIVE", color = CheminGreen, fontWeight = FontWeight.Black, fontSize = 20.sp)
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        ProductMetric("RESTANT", formatDistance(metrics.remainingMeters), Modifier.weight(1f))
                        ProductMetric("TEMPS", formatDurationSeconds(metrics.estimatedRemainingSeconds), Modifier.weight(1f))
                        // The arrival time is the current wall clock plus the remaining seconds,
                        // so it moves with each recomposition even when the metrics stay the same.
                        ProductMetric("ARRIVEE", etaLabel(metrics.estimatedRemainingSeconds), Modifier.weight(1f))
                    }
                    // Clamping keeps a ratio above 1 as a full bar and a negative one as an empty
                    // bar.
                    LinearProgressIndicator(
                        progress = { metrics.progressRatio.toFloat().coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                        color = CheminGreen,
                        trackColor = CheminDark,
                    )
                    // A null off-route distance counts as zero, so no warning shows. The test is
                    // strictly greater than, so a distance equal to OFF_ROUTE_METERS shows no
                    // warning either.
                    if ((metrics.offRouteMeters ?: 0.0) > OFF_ROUTE_METERS) {
                        Text("VOUS AVEZ QUITTE L'ITINERAIRE", color = Color.White, fontWeight = FontWeight.Bold)
                        OutlinedButton(
                            onClick = onRecalculate,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("Relancer l'itineraire")
                        }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // A paused session swaps the pause button for resume, while the finish button
                    // stays next to it in both states.
                    if (session.status.isPaused) {
                        PrimaryCheminButton("REPRENDRE", onResume, Modifier.weight(1f), CheminTouch.terrainButton)
                    } else {
                        SecondaryCheminButton("PAUSE", onPause, Modifier.weight(1f), CheminTouch.terrainButton)
                    }
                    SecondaryCheminButton("TERMINER", onFinish, Modifier.weight(1f), CheminTouch.terrainButton)
                }
                Button(
                    onClick = onReport,
                    enabled = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = CheminTouch.terrainButton),
                    colors = ButtonDefaults.buttonColors(containerColor = CheminColors.warning, contentColor = CheminDark),
                    shape = RoundedCornerShape(8.dp),
                ) {
                    Icon(Icons.Filled.Warning, contentDescription = null)
                    Spacer(Modifier.size(8.dp))
                    Text("IMPREVU")
                }
            } else if (sessionMatchesRoute && session.status == TrackingStatus.FINISHED) {
                // This block only runs when the matching session is FINISHED. The start button
                // from the top of the card shows as well.
                Button(
                    onClick = onShareFinishedActivity,
                    enabled = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = CheminTouch.terrainButton),
                    colors = ButtonDefaults.buttonColors(containerColor = CheminGreen, contentColor = CheminDark),
                    shape = RoundedCornerShape(8.dp),
                ) { Text("PREPARER PUBLICATION") }
            }
            // While navigating, the next instruction is the first one ahead of the progress (the
            // distances to each add up to its place on the route), or the arrival once all are
            // behind; otherwise the first one. trim() drops the trailing space left when the name is null.
            val progress = metrics?.progressMeters?.takeIf { session.status == TrackingStatus.ACTIVE || session.status.isPaused } ?: -1.0
            // The running total is mutated inside the predicate and is declared fresh on each
            // recomposition. For example, with instruction lengths 100, 250 and 80: progress 120
            // gives sums 100 and then 350, so the second instruction is chosen. Progress -1 picks
            // the first instruction, because its sum of at least 0 is greater than -1. Progress
            // 500 passes all of them and falls back to the last instruction. An empty list shows
            // no line.
            var along = 0.0
            (route.instructions.firstOrNull { along += it.distanceMeters; along > progress } ?: route.instructions.lastOrNull())?.let { instruction ->
                Text(
                    "Prochaine instruction: ${instructionLabel(instruction.type, instruction.modifier)} ${instruction.name.orEmpty()}".trim(),
                    color = CheminMuted,
                    fontSize = 13.sp,
                )
            }
            Text(
                "Hors connexion: l'itineraire calcule reste affiche. Le recalcul necessite Internet en V1.",
                color = CheminMuted,
                fontSize = 12.sp,
            )
            Text(
                "Incidents Chemin Libre: superposition globale preparee; filtrage spatial sur itineraire necessite un endpoint serveur dedie.",
                color = CheminMuted,
                fontSize = 12.sp,
            )
            // Any message from the caller goes at the very end of the card.
            message?.let { Text(it, color = CheminGreen, fontSize = 13.sp) }
        }
    }
}

/**
 * Draws one line per stop in the order start, waypoints, destination. These are the same positions
 * as the stops list in legDistanceLabel, so each line shows the leg that ends at it. Null labels
 * fall back to fixed text, and waypoints are numbered from 1 in that text.
 */
@Composable
private fun RouteStepChain(plan: RoutePlan) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        RouteStepLine(Icons.Filled.MyLocation, plan.start?.label ?: "Position de depart", legDistanceLabel(plan, 0), CheminGreen)
        plan.waypoints.forEachIndexed { index, waypoint ->
            RouteStepLine(
                icon = Icons.Filled.Route,
                label = waypoint.label ?: "Etape ${index + 1}",
                detail = legDistanceLabel(plan, index + 1),
                accent = CheminGreen,
            )
        }
        RouteStepLine(
            icon = Icons.Filled.Route,
            label = plan.destination?.label ?: "Destination",
            detail = legDistanceLabel(plan, plan.waypoints.size + 1),
            accent = CheminGreen,
        )
    }
}

/**
 * Leg [index] ends at stop [index] (start, waypoints, destination): its straight-line length from
 * the previous stop. The start has no leg.
 */
private fun legDistanceLabel(plan: RoutePlan, index: Int): String {
    // A null start or destination stays in the list as a null entry so that the indices still line
    // up. getOrNull then gives null both for that entry and for an index out of range, and any leg
    // touching such a stop shows an empty detail.
    val stops = listOf(plan.start) + plan.waypoints + listOf(plan.destination)
    if (index == 0) return "Depart"
    val from = stops.getOrNull(index - 1) ?: return ""
    val to = stops.getOrNull(index) ?: return ""
    // distanceBetween writes the distance into the first slot of the array. A single slot is
    // enough when the bearings are not needed.
    val meters = FloatArray(1)
    Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, meters)
    return "${formatDistance(meters[0].toDouble())} a vol d'oiseau depuis le point precedent"
}

@Composable
private fun RouteStepLine(
    icon: ImageVector,
    label: String,
    detail: String,
    accent: Color,
) {
    // The column takes the remaining width after the fixed 18 dp icon, so long labels wrap instead
    // of pushing the row wider.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(icon, contentDescription = null, tint = accent, modifier = Modifier.size(18.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = Color.White, fontWeight = FontWeight.SemiBold)
            Text(detail, color = CheminMuted, fontSize = 12.sp)
        }
    }
}

/**
 * Both branches truncate instead of rounding. 999.9 becomes "999 m", and 1549.9 goes through 15 to
 * become "1.5 km", always with one decimal place in kilometres.
 */
internal fun formatDistance(meters: Double): String =
    if (meters < 1000.0) "${meters.toInt()} m" else "${(meters / 100.0).toInt() / 10.0} km"

/**
 * Whole minutes are truncated first and then split into hours. For example, 3725 s gives 62
 * minutes and so "1 h 2 min". Anything under 60 s reads "0 min".
 */
private fun formatDurationSeconds(seconds: Double): String {
    val totalMinutes = (seconds / 60.0).toInt()
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    return if (hours > 0) "${hours} h ${minutes} min" else "${minutes} min"
}

/**
 * The time is formatted as 24-hour HH:mm in the default time zone, with no date. An arrival after
 * midnight wraps round: 23:50 plus 1200 s reads "00:10".
 */
internal fun etaLabel(remainingSeconds: Double): String {
    val date = Date(System.currentTimeMillis() + (remainingSeconds * 1000.0).toLong())
    return SimpleDateFormat("HH:mm", Locale.FRANCE).format(date)
}

/**
 * Only turn, merge, fork and end of road take the modifier, with one leading space added. A null
 * or blank modifier adds nothing, so ("turn", "left") gives "Tourner left" and ("turn", " ") gives
 * "Tourner". Any unknown type falls back to the same label as "new name".
 */
private fun instructionLabel(type: String, modifier: String?): String {
    val suffix = modifier?.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
    return when (type) {
        "depart" -> "Partir"
        "arrive" -> "Arrivee"
        "turn" -> "Tourner$suffix"
        "new name" -> "Suivre"
        "continue" -> "Continuer"
        "merge" -> "Rejoindre$suffix"
        "on ramp" -> "Entrer sur la voie"
        "off ramp" -> "Quitter la voie"
        "fork" -> "Prendre la bifurcation$suffix"
        "end of road" -> "Fin de route$suffix"
        "roundabout", "rotary" -> "Rond-point"
        "exit roundabout", "exit rotary" -> "Sortir du rond-point"
        else -> "Suivre"
    }
}
