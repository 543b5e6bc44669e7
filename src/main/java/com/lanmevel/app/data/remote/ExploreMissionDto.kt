/*
 * Holds one explore mission decoded by Moshi, whose @Json annotations map snake_case keys onto
 * these properties.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * Every field is nullable with a null default, so each read must handle absence.
 */
data class ExploreMissionDto(
    val id: String? = null,
    @Json(name = "route_id") val routeId: Int? = null,
    @Json(name = "route_title") val routeTitle: String? = null,
    @Json(name = "distance_m") val distanceMeters: Int? = null,
    @Json(name = "last_verified_label") val lastVerifiedLabel: String? = null,
    @Json(name = "terrain_status_label") val terrainStatusLabel: String? = null,
    @Json(name = "minimum_coverage_pct") val minimumCoveragePct: Int? = null,
    @Json(name = "xp_potential") val xpPotential: Int? = null
)
