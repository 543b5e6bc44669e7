/*
 * Holds one suggested item that Moshi decodes from a remote response, with nested objects for its
 * start point, reliability, incidents, missions and personal history. Every property is nullable
 * and defaults to null, so a missing or null JSON key leaves that property null rather than
 * failing the parse.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class SurpriseItemDto(
    val id: String? = null,
    val type: String? = null,
    val name: String? = null,
    val activity: String? = null,
    val activities: List<String>? = null,
    @Json(name = "distance_km") val distanceKm: Double? = null,
    @Json(name = "estimated_duration_min") val estimatedDurationMin: Int? = null,
    @Json(name = "estimated_duration_label") val estimatedDurationLabel: String? = null,
    val difficulty: String? = null,
    @Json(name = "start_point") val startPoint: SurpriseStartPointDto? = null,
    @Json(name = "distance_to_start_m") val distanceToStartMeters: Int? = null,
    @Json(name = "distance_to_start_label") val distanceToStartLabel: String? = null,
    val reliability: SurpriseReliabilityDto? = null,
    @Json(name = "incident_summary") val incidentSummary: SurpriseIncidentSummaryDto? = null,
    @Json(name = "mission_summary") val missionSummary: SurpriseMissionSummaryDto? = null,
    val personal: SurprisePersonalDto? = null,
    @Json(name = "recommendation_score") val recommendationScore: Int? = null,
    @Json(name = "recommendation_reasons") val recommendationReasons: List<String>? = null,
    @Json(name = "outside_target") val outsideTarget: Boolean? = null,
    val actions: List<String>? = null
)
