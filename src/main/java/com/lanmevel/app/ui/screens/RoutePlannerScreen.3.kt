package com.lanmevel.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.lanmevel.app.domain.model.GeoPointValue
import com.lanmevel.app.domain.model.RoutePlan
import com.lanmevel.app.ui.theme.cheminDark
import com.lanmevel.app.ui.theme.cheminGreen
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
private fun RouteStepChain(plan: RoutePlan) {
    val labels = buildList {
        plan.start?.label?.let { add(it) }
        plan.waypoints.forEach { add(it.label) }
        plan.destination?.label?.let { add(it) }
    }
    // With fewer than two labels there is no chain to show, so nothing is drawn; start and
    // destination are optional.
    if (labels.size < 2) return
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = cheminDark.copy(alpha = 0.32f)),
        border = BorderStroke(1.dp, cheminGreen.copy(alpha = 0.18f)),
    ) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            labels.forEachIndexed { index, label ->
                // Steps are lettered A, B, C... in order
                Text("${('A' + index)}  $label", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, maxLines = 2)
                if (index < labels.lastIndex) Text("->", color = cheminGreen, fontWeight = FontWeight.Bold)
            }
        }
    }
}

private fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

fun currentGeoPoint(context: Context): GeoPointValue? {
    // Either fine or coarse permission is enough; without both, no provider is queried.
    if (!hasLocationPermission(context)) return null
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // First provider with a last known location wins; failures are treated as no location
    val location = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .firstNotNullOfOrNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
    return location?.let { GeoPointValue(it.latitude, it.longitude, "Ma position actuelle") }
}

/**
 * Below 1000 m the value is truncated, so 999.9 gives "999 m"; 1234 gives "1,2 km" with the French
 * decimal comma.
 */
private fun formatDistance(meters: Double): String =
    if (meters >= 1000) String.format(Locale.FRANCE, "%.1f km", meters / 1000.0) else "${meters.toInt()} m"

private fun formatDurationSeconds(seconds: Double): String {
    // Minutes are truncated and floored at 1, so 30 s gives "1 min" and 3725 s gives 62 min, shown
    // as "1 h 2 min".
    val total = (seconds / 60).toInt().coerceAtLeast(1)
    val hours = total / 60
    val minutes = total % 60
    return if (hours > 0) "$hours h $minutes min" else "$total min"
}

/**
 * The ETA is the current wall-clock time plus the duration, shown in 24-hour format.
 */
private fun etaLabel(seconds: Double): String = SimpleDateFormat("HH:mm", Locale.FRANCE)
    .format(Date(System.currentTimeMillis() + (seconds * 1000).toLong()))

/**
 * Unknown types are shown as their raw string; a turn without a modifier keeps a trailing space.
 */
private fun instructionLabel(type: String, modifier: String?): String = when (type) {
    "depart" -> "Partez"
    "turn" -> "Tournez " + (modifier ?: "")
    "arrive" -> "Arrivee"
    "continue" -> "Continuez"
    else -> type
}
