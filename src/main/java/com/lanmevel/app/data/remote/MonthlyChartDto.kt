/*
 * Moshi shape of one month's totals; every field except month falls back to zero when the JSON
 * omits it.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class MonthlyChartDto(
    val month: String,
    @Json(name = "distance_m") val distanceMeters: Double = 0.0,
    @Json(name = "duration_seconds") val durationSeconds: Long = 0,
    @Json(name = "activities_count") val activitiesCount: Int = 0,
    @Json(name = "elevation_gain_m") val elevationGainMeters: Double = 0.0,
)
