package com.lanmevel.app.ui.follow

import com.lanmevel.app.domain.model.GpxPoint
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot

/** Same limits as the planner's guidance: off the route beyond 80 m, arrived within 35 m of the end. */
internal const val OFF_ROUTE_METERS = 80.0
internal const val ARRIVED_METERS = 35.0

internal data class FollowProgress(
    val progressMeters: Double,
    val totalMeters: Double,
    val offRouteMeters: Double,
) {
    val remainingMeters: Double get() = (totalMeters - progressMeters).coerceAtLeast(0.0)
    val ratio: Double get() = if (totalMeters > 0.0) progressMeters / totalMeters else 0.0
    val isOffRoute: Boolean get() = offRouteMeters > OFF_ROUTE_METERS
    val isArrived: Boolean get() = !isOffRoute && remainingMeters < ARRIVED_METERS
}

/**
 * Projects the position on the route's track. Where the track passes near the position more than
 * once (a loop's start and end, an out-and-back), the pass whose distance from the start is closest
 * to the distance already walked is taken. Null without a position or a track of two points.
 */
internal fun followProgress(track: List<GpxPoint>, latitude: Double?, longitude: Double?, walkedMeters: Double): FollowProgress? {
    if (track.size < 2 || latitude == null || longitude == null) return null
    val metersPerLng = 111_195.0 * cos(Math.toRadians(latitude))
    fun x(point: GpxPoint) = (point.longitude - longitude) * metersPerLng
    fun y(point: GpxPoint) = (point.latitude - latitude) * 111_195.0
    var cumulative = 0.0
    val passes = track.zipWithNext().map { (a, b) ->
        val dx = x(b) - x(a)
        val dy = y(b) - y(a)
        val length = hypot(dx, dy)
        val t = if (length > 0.0) ((-x(a) * dx - y(a) * dy) / (length * length)).coerceIn(0.0, 1.0) else 0.0
        val off = hypot(x(a) + t * dx, y(a) + t * dy)
        (off to cumulative + t * length).also { cumulative += length }
    }
    val nearest = passes.minOf { it.first }
    val (off, progress) = passes.filter { it.first <= nearest + 20.0 }.minBy { abs(it.second - walkedMeters) }
    return FollowProgress(progress, cumulative, off)
}
