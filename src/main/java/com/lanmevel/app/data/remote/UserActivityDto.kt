/*
 * Describes one user activity as read from JSON, with Moshi @Json annotations mapping snake_case
 * keys onto Kotlin property names.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * Only activityId lacks a default, so every instance must supply it; source needs no annotation
 * because its key matches the property name.
 */
data class UserActivityDto(
    @Json(name = "activity_id") val activityId: String,
    @Json(name = "activity_type") val activityType: String? = null,
    @Json(name = "started_at") val startedAt: String? = null,
    @Json(name = "duration_seconds") val durationSeconds: Long = 0,
    @Json(name = "distance_m") val distanceMeters: Double = 0.0,
    @Json(name = "elevation_gain_m") val elevationGainMeters: Double = 0.0,
    @Json(name = "route_id") val routeId: Long? = null,
    @Json(name = "route_title") val routeTitle: String? = null,
    val source: String? = null,
    @Json(name = "xp_eligible") val xpEligible: Boolean = false
)
