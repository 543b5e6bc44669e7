/*
 * Holds one mission as Moshi reads it from JSON, with snake_case keys mapped to camelCase
 * properties through @Json, and MissionPointDto nested for center, start, end and the geometry
 * list.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * Every property is nullable and defaults to null, so a missing key gives null and callers must
 * check each value before use.
 */
data class MissionDto(
  val id: String? = null,
  @Json(name = "segment_id") val segmentId: String? = null,
  val type: String? = null,
  val label: String? = null,
  val priority: Int? = null,
  @Json(name = "xp_potential") val xpPotential: Int? = null,
  @Json(name = "distance_m") val distanceMeters: Int? = null,
  @Json(name = "route_id") val routeId: Int? = null,
  @Json(name = "route_title") val routeTitle: String? = null,
  val center: MissionPointDto? = null,
  val start: MissionPointDto? = null,
  val end: MissionPointDto? = null,
  val geometry: List<MissionPointDto>? = null,
  @Json(name = "last_verified_label") val lastVerifiedLabel: String? = null,
  @Json(name = "terrain_status_label") val terrainStatusLabel: String? = null,
  @Json(name = "verified_coverage") val verifiedCoverage: Int? = null,
  @Json(name = "active_incidents_count") val activeIncidentsCount: Int? = null,
  @Json(name = "minimum_coverage_pct") val minimumCoveragePct: Int? = null,
  @Json(name = "distance_from_user_m") val distanceFromUserMeters: Int? = null,
  val why: String? = null,
)
