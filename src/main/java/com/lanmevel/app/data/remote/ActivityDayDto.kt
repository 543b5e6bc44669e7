/*
 * One day's activity totals, with @Json mapping snake_case keys such as distance_m onto the
 * fields.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class ActivityDayDto(
    val date: String,
    @Json(name = "activities_count") val activitiesCount: Int = 0,
    @Json(name = "distance_m") val distanceMeters: Double = 0.0,
)
