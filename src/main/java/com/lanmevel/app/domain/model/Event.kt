/*
 * Holds one event as an immutable value: the identity, type, activity, status, pricing,
 * registration, organizer and participation fields are required, while schedule, location, route
 * and media details may be null.
 */
package com.lanmevel.app.domain.model

/**
 * Start and end times stay as unparsed strings, and copy() derives altered events without
 * mutation.
 */
data class Event(
    val id: String,
    val title: String,
    val url: String?,
    val eventType: EventType,
    val activityType: EventActivity,
    val status: EventStatus,
    val startDateTime: String?,
    val endDateTime: String?,
    val meetingPointName: String?,
    val latitude: Double?,
    val longitude: Double?,
    val city: String?,
    val department: String?,
    val distanceKm: Double?,
    val elevationGainMeters: Int?,
    val difficulty: String?,
    val priceType: EventPriceType,
    val price: Double?,
    val currency: String?,
    val registrationType: EventRegistrationType,
    val registrationUrl: String?,
    val organizer: EventOrganizer,
    val participation: EventParticipationCounts,
    val routeId: String?,
    val route: EventRoute?,
    val description: String?,
    val coverImageUrl: String?,
    val distanceFromUserKm: Double?,
)
