/*
 * Moshi JSON totals for a stats period, with units that follow the key names: meters, seconds and
 * km/h.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * Absent keys give zero, except averageSpeedKmh, which stays null.
 */
data class StatsAggregateDto(
    @Json(name = "distance_m") val distanceMeters: Double = 0.0,
    @Json(name = "duration_seconds") val durationSeconds: Long = 0,
    @Json(name = "activities_count") val activitiesCount: Int = 0,
    @Json(name = "elevation_gain_m") val elevationGainMeters: Double = 0.0,
    @Json(name = "different_routes_count") val differentRoutesCount: Int = 0,
    @Json(name = "active_days_count") val activeDaysCount: Int = 0,
    @Json(name = "average_speed_kmh") val averageSpeedKmh: Double? = null,
)
