/*
 * Carries the data for saving an event. The fields that describe the event, its type, organizer,
 * start time and meeting coordinates are required. City, distance, difficulty, price, registration
 * link and route are optional.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class EventSaveRequestDto(
    val title: String,
    val description: String,
    @Json(name = "event_type") val eventType: String,
    @Json(name = "activity_type") val activityType: String,
    @Json(name = "organizer_name") val organizerName: String,
    @Json(name = "organizer_type") val organizerType: String,
    val status: String,
    @Json(name = "start_datetime") val startDateTime: String,
    @Json(name = "meeting_point_name") val meetingPointName: String,
    val latitude: Double,
    val longitude: Double,
    val city: String? = null,
    val department: String? = null,
    @Json(name = "distance_km") val distanceKm: Double? = null,
    @Json(name = "elevation_gain_m") val elevationGainMeters: Int? = null,
    val difficulty: String? = null,
    @Json(name = "price_type") val priceType: String,
    val price: Double? = null,
    val currency: String = "EUR",
    @Json(name = "registration_type") val registrationType: String,
    @Json(name = "registration_url") val registrationUrl: String? = null,
    @Json(name = "route_id") val routeId: String? = null
)
