/*
 * Immutable record that pairs an event's id and coordinates with its type, activity, start time,
 * price and organizer verification.
 */
package com.lanmevel.app.domain.model

data class EventMapPoint(
    val eventId: String,
    val title: String,
    val latitude: Double,
    val longitude: Double,
    val eventType: EventType,
    val activityType: EventActivity,
    val startDateTime: String?,
    val priceType: EventPriceType,
    val price: Double?,
    val organizerVerified: Boolean,
)
