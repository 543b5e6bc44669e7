/*
 * Describes one event marker for a map, decoded by Moshi with @Json mapping snake_case keys.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * Every field is nullable with a null default, so callers must check the id and coordinates before
 * plotting.
 */
data class EventMapPointDto(
    @Json(name = "event_id") val eventId: Int? = null,
    val title: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    @Json(name = "event_type") val eventType: String? = null,
    @Json(name = "activity_type") val activityType: String? = null,
    @Json(name = "start_datetime") val startDateTime: String? = null,
    @Json(name = "price_type") val priceType: String? = null,
    val price: Double? = null,
    @Json(name = "organizer_verified") val organizerVerified: Boolean? = null
)
