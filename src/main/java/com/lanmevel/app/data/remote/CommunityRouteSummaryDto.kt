/*
 * Holds a route's community summary, with Moshi mapping snake_case JSON keys onto camelCase
 * properties.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * Every property is nullable and defaults to null, so a missing key leaves that field null.
 */
data class CommunityRouteSummaryDto(
    @Json(name = "recent_passages_total") val recentPassagesTotal: Int? = null,
    @Json(name = "recent_members_count") val recentMembersCount: Int? = null,
    @Json(name = "terrain_status_label") val terrainStatusLabel: String? = null,
    @Json(name = "last_verified_label") val lastVerifiedLabel: String? = null,
    @Json(name = "active_incidents_count") val activeIncidentsCount: Int? = null,
    @Json(name = "verified_coverage") val verifiedCoverage: Int? = null,
)
