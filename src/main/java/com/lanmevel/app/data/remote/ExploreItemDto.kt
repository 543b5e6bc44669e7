/*
 * Moshi model for one explore result, holding optional nested location, route, mission, incident,
 * community and personal parts next to its scoring and distance fields.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * Every field, the lists included, is nullable with a null default, so consumers must null-check
 * each part before use.
 */
data class ExploreItemDto(
    val id: String? = null,
    val kind: String? = null,
    val label: String? = null,
    val title: String? = null,
    val summary: String? = null,
    @Json(name = "recommendation_score") val recommendationScore: Int? = null,
    @Json(name = "recommendation_reasons") val recommendationReasons: List<String>? = null,
    @Json(name = "distance_from_center_m") val distanceFromCenterMeters: Int? = null,
    @Json(name = "distance_label") val distanceLabel: String? = null,
    val location: ExploreLocationDto? = null,
    val route: ExploreRouteDto? = null,
    val mission: ExploreMissionDto? = null,
    val incident: ExploreIncidentDto? = null,
    val community: ExploreCommunityDto? = null,
    val personal: ExplorePersonalDto? = null,
    val actions: List<String>? = null,
)
