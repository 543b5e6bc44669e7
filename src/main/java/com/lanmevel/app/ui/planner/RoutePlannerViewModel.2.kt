package com.lanmevel.app.ui.planner

import com.lanmevel.app.domain.model.GeoPointValue
import com.lanmevel.app.domain.model.NavigationActivity
import com.lanmevel.app.domain.model.NavigationMetrics
import com.lanmevel.app.domain.model.PlannedRoute
import com.lanmevel.app.domain.model.RoutePreference
import com.lanmevel.app.domain.model.TrackingLocation
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

fun preferencesFor(activity: NavigationActivity): List<RoutePreference> =
    when (activity) {
        NavigationActivity.MountainBike -> listOf(
            RoutePreference.MoreTrails,
            RoutePreference.Balanced,
            RoutePreference.Rolling,
        )
        NavigationActivity.RoadBike ->
            listOf(RoutePreference.QuietRoads, RoutePreference.Direct, RoutePreference.Cycleways)
        NavigationActivity.Gravel ->
            listOf(RoutePreference.Balanced, RoutePreference.MoreTrails, RoutePreference.Rolling)
        NavigationActivity.LeisureBike ->
            listOf(RoutePreference.Cycleways, RoutePreference.Balanced, RoutePreference.Direct)
        NavigationActivity.Hiking, NavigationActivity.Walking ->
            listOf(RoutePreference.MoreTrails, RoutePreference.Balanced, RoutePreference.Direct)
        NavigationActivity.Running -> listOf(RoutePreference.Direct, RoutePreference.Balanced)
        NavigationActivity.Trail -> listOf(RoutePreference.MoreTrails, RoutePreference.Balanced)
    }

/**
 * List order matters: the first entry of preferencesFor is the default.
 */
fun defaultPreference(activity: NavigationActivity): RoutePreference =
    preferencesFor(activity).first()

fun navigationMetrics(
    route: PlannedRoute,
    location: TrackingLocation,
    traveledMeters: Double,
    elapsedMillis: Long,
): NavigationMetrics {
    val projection = projectOnRoute(route.geometry, location.latitude, location.longitude)
    // Without usable geometry (fewer than two points), fall back to traveled distance capped at
    // the route length.
    val progress = projection?.distanceFromStart
        ?: traveledMeters.coerceAtMost(route.distanceMeters)
    val remaining = (route.distanceMeters - progress).coerceAtLeast(0.0)
    val averageSpeed = if (elapsedMillis > 0) {
        // Meters per second times 3.6 gives km/h, e.g. 5000 m in 1,200,000 ms is 1200 s, 4.17 m/s,
        // 15 km/h.
        traveledMeters / (elapsedMillis / 1000.0) * 3.6
    } else {
        null
    }
    // Planned speed in m/s; duration is floored at 1 s so a zero duration cannot divide by zero.
    val routeSpeed = route.distanceMeters / route.durationSeconds.coerceAtLeast(1.0)
    // Use the measured average speed only once it is meaningful (above 2 km/h).
    val etaSpeed = averageSpeed
        ?.takeIf { it > 2.0 }
        ?.div(3.6)
        ?: routeSpeed
    // ETA uses a 0.8 m/s floor, e.g. 2000 m remaining at 0.5 m/s gives 2500 s.
    return NavigationMetrics(
        remaining,
        progress,
        projection?.distanceToRoute,
        remaining / etaSpeed.coerceAtLeast(0.8),
        null,
        averageSpeed,
        if (route.distanceMeters > 0.0) {
            // Guarded so a zero-length route yields 0 instead of NaN.
            progress / route.distanceMeters
        } else {
            0.0
        },
    )
}

internal fun <T> List<T>.updateAt(index: Int, transform: (T) -> T): List<T> {
    // An out-of-range index returns the same list; otherwise a modified copy is returned.
    if (index !in indices) return this
    return toMutableList().also { it[index] = transform(it[index]) }
}

private fun projectOnRoute(points: List<GeoPointValue>, lat: Double, lon: Double): Projection? {
    if (points.size < 2) return null
    var bestDistance = Double.MAX_VALUE
    var bestProgress = 0.0
    var cumulative = 0.0
    points.zipWithNext().forEach { (start, end) ->
        val segmentLength = distanceMeters(start.latitude, start.longitude, end.latitude, end.longitude)
        val startDistance = distanceMeters(start.latitude, start.longitude, lat, lon)
        val endDistance = distanceMeters(lat, lon, end.latitude, end.longitude)
        // Law of cosines: distance along the segment to the foot of the perpendicular, e.g. sides
        // 3, 5, 4 give (9+25-16)/10 = 1.8.
        val progress = ((startDistance * startDistance) + (segmentLength * segmentLength) - (endDistance * endDistance)) /
            (2 * segmentLength.coerceAtLeast(1.0))
        val clampedProgress = progress.coerceIn(0.0, segmentLength)
        // Continuing the example: sqrt(9 - 3.24) = 2.4 m off the route.
        val orthogonal = sqrt(max(0.0, (startDistance * startDistance) - (clampedProgress * clampedProgress)))
        // Strict comparison keeps the earliest segment on ties.
        if (orthogonal < bestDistance) {
            bestDistance = orthogonal
            bestProgress = cumulative + clampedProgress
        }
        cumulative += segmentLength
    }
    return Projection(bestProgress, bestDistance)
}

/**
 * Haversine on a sphere of mean Earth radius.
 */
private fun distanceMeters(startLat: Double, startLon: Double, endLat: Double, endLon: Double): Double {
    val earthRadius = 6_371_000.0
    val latitudeDelta = Math.toRadians(endLat - startLat)
    val longitudeDelta = Math.toRadians(endLon - startLon)
    val a = sin(latitudeDelta / 2).pow(2) +
        cos(Math.toRadians(startLat)) * cos(Math.toRadians(endLat)) *
        sin(longitudeDelta / 2).pow(2)
    return earthRadius * 2 * atan2(sqrt(a), sqrt(1 - a))
}
