/*
 * One map point of a route as Moshi reads it from JSON: coordinates, title, difficulty, activities
 * and thumbnail, plus provenance fields for source, licence, attribution and verification status.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class RouteMapPointDto(
    val id: Int? = null,
    @Json(name = "api_id") val apiId: String? = null,
    val title: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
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
    val difficulty: String? = null,
    val activities: List<String>? = null,
    @Json(name = "thumbnail_url") val thumbnailUrl: String? = null,
)
