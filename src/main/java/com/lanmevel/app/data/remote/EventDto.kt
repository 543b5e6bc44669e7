/*
 * Moshi model of one event as the server returns it. Every field is nullable with a null default,
 * so a response that lacks any key still parses. @Json maps the snake_case keys onto the Kotlin
 * names. Dates, status, difficulty, price and registration types stay raw strings, so callers must
 * parse or compare them themselves.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * distanceKm and distanceFromUserKm come from different keys, distance_km and
 * distance_from_user_km, and are kept apart.
 */
data class EventDto(
    val id: Int? = null,
    val title: String? = null,
    val url: String? = null,
    @Json(name = "event_type") val eventType: String? = null,
    @Json(name = "activity_type") val activityType: String? = null,
    val status: String? = null,
    @Json(name = "start_datetime") val startDateTime: String? = null,
    @Json(name = "end_datetime") val endDateTime: String? = null,
    @Json(name = "meeting_point_name") val meetingPointName: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val city: String? = null,
    val department: String? = null,
    @Json(name = "distance_km") val distanceKm: Double? = null,
    @Json(name = "elevation_gain_m") val elevationGainMeters: Int? = null,
    val difficulty: String? = null,
    @Json(name = "price_type") val priceType: String? = null,
    val price: Double? = null,
    val currency: String? = null,
    @Json(name = "registration_type") val registrationType: String? = null,
    @Json(name = "registration_url") val registrationUrl: String? = null,
    val organizer: EventOrganizerDto? = null,
    val participations: EventParticipationCountsDto? = null,
    @Json(name = "route_id") val routeId: Int? = null,
    val route: EventRouteDto? = null,
    val description: String? = null,
    @Json(name = "cover_image") val coverImage: RouteImageDto? = null,
    @Json(name = "distance_from_user_km") val distanceFromUserKm: Double? = null,
)
