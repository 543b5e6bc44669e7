/*
 * Holds the surprise criteria read from JSON; every field is nullable and defaults to null, and
 * @Json maps the snake_case keys, including the nested target distance object.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class SurpriseCriteriaDto(
    val activity: String? = null,
    @Json(name = "duration_min") val durationMin: Int? = null,
    @Json(name = "distance_km") val distanceKm: Double? = null,
    val level: String? = null,
    val terrain: String? = null,
    val intent: String? = null,
    @Json(name = "radius_km") val radiusKm: Int? = null,
    @Json(name = "target_distance_km") val targetDistanceKm: SurpriseTargetDistanceDto? = null,
)
