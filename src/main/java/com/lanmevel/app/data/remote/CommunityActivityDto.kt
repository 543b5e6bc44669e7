/*
 * Moshi-mapped shape of one community activity item as it arrives inside a feed response, with
 * nested route, actor, location, incident and mission objects plus display-ready labels such as
 * relative time and distance.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class CommunityActivityDto(
    val id: String? = null,
    val type: String? = null,
    @Json(name = "type_label") val typeLabel: String? = null,
    val category: String? = null,
    val priority: Int? = null,
    val title: String? = null,
    val summary: String? = null,
    val route: CommunityRouteDto? = null,
    val actor: CommunityActorDto? = null,
    @Json(name = "occurred_at") val occurredAt: String? = null,
    @Json(name = "relative_time") val relativeTime: String? = null,
    @Json(name = "distance_from_user_m") val distanceFromUserMeters: Int? = null,
    @Json(name = "distance_label") val distanceLabel: String? = null,
    val location: CommunityLocationDto? = null,
    val incident: CommunityIncidentDto? = null,
    val mission: CommunityMissionDto? = null,
    val xp: Int? = null,
)
