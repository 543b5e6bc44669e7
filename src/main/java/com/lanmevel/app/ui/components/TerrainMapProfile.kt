/*
 * Groups map tuning values: zoom levels, speed thresholds in metres per second, bearing filters, a
 * smoothing factor and three look-ahead distances in metres.
 */
package com.lanmevel.app.ui.components

internal data class TerrainMapProfile(
    val baseZoom: Double,
    val normalZoom: Double,
    val fastZoom: Double,
    val slowSpeedMetersPerSecond: Double,
    val fastSpeedMetersPerSecond: Double,
    val minBearingSpeedMetersPerSecond: Double,
    val minBearingDistanceMeters: Double,
    val ignoredBearingDeltaDegrees: Double,
    val orientationDeltaDegrees: Double,
    val bearingSmoothing: Double,
    val closeAheadMeters: Double,
    val normalAheadMeters: Double,
    val farAheadMeters: Double,
)
