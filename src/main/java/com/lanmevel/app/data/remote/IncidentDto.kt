/*
 * Holds one incident as read from JSON, with @Json mapping snake_case keys onto the Kotlin
 * property names and the photo kept as a nested object.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * Only id, incidentType, label and status are non-null; every other field may be absent or null,
 * and times and ages stay as unparsed strings.
 */
data class IncidentDto(
    val id: Int,
    @Json(name = "route_id") val routeId: Int?,
    @Json(name = "incident_type") val incidentType: String,
    val label: String,
    val icon: String?,
    val status: String,
    val lat: Double?,
    val lng: Double?,
    val accuracy: Double?,
    @Json(name = "distance_travelled") val distanceTravelled: Double?,
    val description: String?,
    val photo: IncidentPhotoDto?,
    @Json(name = "reported_at") val reportedAt: String?,
    @Json(name = "reported_age") val reportedAge: String?,
    @Json(name = "last_confirmed_at") val lastConfirmedAt: String?,
    @Json(name = "last_confirmed_age") val lastConfirmedAge: String?,
    @Json(name = "expires_at") val expiresAt: String?,
    @Json(name = "confirmations_count") val confirmationsCount: Int?,
    @Json(name = "resolved_votes_count") val resolvedVotesCount: Int?,
    val reliability: String?
)
