/*
 * Builds the request body CompletionApi posts, mapping camelCase properties to snake_case JSON
 * keys.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * Only date and clientRequestId are required, and the distance (metres), duration (seconds) and
 * point and coverage stats default to null.
 */
data class CompletionRequestDto(
    val date: String,
    @Json(name = "client_request_id") val clientRequestId: String,
    @Json(name = "distance_m") val distanceMeters: Double? = null,
    @Json(name = "duration_s") val durationSeconds: Int? = null,
    @Json(name = "accepted_points") val acceptedPoints: Int? = null,
    @Json(name = "coverage_pct") val coveragePercent: Int? = null,
)
