/*
 * Describes one remote route: id, link, length, difficulty, activities, thumbnail, terrain labels
 * and incident count.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * distanceKm is a Double and activeIncidentsCount an Int; both, like every field, default to null.
 */
data class ExploreRouteDto(
    val id: Int? = null,
    val title: String? = null,
    val url: String? = null,
    @Json(name = "distance_km") val distanceKm: Double? = null,
    val difficulty: String? = null,
    val activities: List<String>? = null,
    @Json(name = "thumbnail_url") val thumbnailUrl: String? = null,
    @Json(name = "terrain_status_label") val terrainStatusLabel: String? = null,
    @Json(name = "terrain_reliability_label") val terrainReliabilityLabel: String? = null,
    @Json(name = "active_incidents_count") val activeIncidentsCount: Int? = null
)
