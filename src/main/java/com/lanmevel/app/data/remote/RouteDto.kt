/*
 * Describes the JSON shape of one route record for Moshi to decode. A property reads the key of
 * the same name unless its @Json annotation names a snake_case key, as source_id becomes sourceId.
 * The nested location, times, image, GPX, video and terrain values are decoded through their own
 * DTO types.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * Every property is nullable and defaults to null, so a key missing from the payload leaves that
 * property null. Units come from the key names: distance_km is kilometres as a Double, and
 * elevation_gain_m is whole metres as an Int.
 */
data class RouteDto(
    val id: Int? = null,
    @Json(name = "api_id") val apiId: String? = null,
    val title: String? = null,
    val slug: String? = null,
    val url: String? = null,
    val origin: String? = null,
    val source: String? = null,
    @Json(name = "source_id") val sourceId: String? = null,
    @Json(name = "source_type") val sourceType: String? = null,
    @Json(name = "source_name") val sourceName: String? = null,
    @Json(name = "source_url") val sourceUrl: String? = null,
    val license: String? = null,
    val attribution: String? = null,
    @Json(name = "source_updated_at") val sourceUpdatedAt: String? = null,
    @Json(name = "synced_at") val syncedAt: String? = null,
    @Json(name = "verification_status") val verificationStatus: String? = null,
    val activities: List<String>? = null,
    val location: RouteLocationDto? = null,
    @Json(name = "distance_km") val distanceKm: Double? = null,
    @Json(name = "elevation_gain_m") val elevationGainMeters: Int? = null,

    val difficulty: String? = null,
    val times: List<RouteTimeDto>? = null,
    @Json(name = "cover_image") val coverImage: RouteImageDto? = null,
    val gpx: RouteGpxDto? = null,
    val video: RouteVideoDto? = null,
    @Json(name = "terrain_reliability_detail")
    val terrainReliabilityDetail: TerrainReliabilityDto? = null,
    val description: String? = null,
    val excerpt: String? = null,
    val terrain: String? = null
)
