package com.lanmevel.app.data.offline

import com.lanmevel.app.domain.model.GpxBounds
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

// Grows the bounds by the given margin in meters (about 111,320 m per degree of latitude).
private fun GpxBounds?.expand(meters: Double): GpxBounds? {
    if (this == null) return null
    val latMargin = meters / 111_320.0
    val centerLat = (maxLatitude + minLatitude) / 2.0
    // Clamping cos at 0.2 caps the longitude margin at five times the latitude margin near the
    // poles, instead of dividing by almost zero.
    val lonMargin = meters / (111_320.0 * cos(Math.toRadians(centerLat)).coerceAtLeast(0.2))
    return GpxBounds(
        minLatitude = (minLatitude - latMargin).coerceAtLeast(-85.0),
        maxLatitude = (maxLatitude + latMargin).coerceAtMost(85.0),
        minLongitude = (minLongitude - lonMargin).coerceAtLeast(-180.0),
        maxLongitude = (maxLongitude + lonMargin).coerceAtMost(180.0)
    )
}

// Web Mercator tile containing the coordinate at the given zoom level.
private fun latLonToTile(latitude: Double, longitude: Double, zoom: Int): TilePoint {
    val latitudeRad = Math.toRadians(latitude.coerceIn(-85.0, 85.0))
    val n = 1 shl zoom
    // Longitude 180 gives x = n, one past the last tile, so the clamp keeps it at n - 1.
    val x = floor((longitude + 180.0) / 360.0 * n).toInt().coerceIn(0, n - 1)
    val y = floor((1.0 - ln(tan(latitudeRad) + 1.0 / cos(latitudeRad)) / PI) / 2.0 * n).toInt().coerceIn(0, n - 1)
    return TilePoint(x, y)
}
