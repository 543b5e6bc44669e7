/*
 * Holds terrain status and reliability read with Moshi. Status, reliability and last verification
 * each come as a raw value paired with a separate label string, next to coverage and incident and
 * member counts. Every property is nullable with a null default.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class TerrainReliabilityDto(
    @Json(name = "terrain_status") val terrainStatus: String? = null,
    @Json(name = "terrain_status_label") val terrainStatusLabel: String? = null,
    @Json(name = "terrain_reliability") val terrainReliability: Int? = null,
    @Json(name = "terrain_reliability_label") val terrainReliabilityLabel: String? = null,
    @Json(name = "last_verified_at") val lastVerifiedAt: String? = null,
    @Json(name = "last_verified_label") val lastVerifiedLabel: String? = null,
    @Json(name = "verified_coverage") val verifiedCoverage: Int? = null,
    @Json(name = "active_incidents_count") val activeIncidentsCount: Int? = null,
    @Json(name = "blocking_incidents_count") val blockingIncidentsCount: Int? = null,
    @Json(name = "recent_members_count") val recentMembersCount: Int? = null,
    val reasons: List<String>? = null,
    val disclaimer: String? = null
)
