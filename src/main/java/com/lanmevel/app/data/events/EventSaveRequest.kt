/*
 * Carries the fields needed to save an event. Most are required: title, description, type,
 * activity, a start time given as a string, and a meeting point with its coordinates. Location
 * details, route figures, price and registration link are optional.
 */
package com.lanmevel.app.data.events

import com.lanmevel.app.domain.model.EventActivity
import com.lanmevel.app.domain.model.EventPriceType
import com.lanmevel.app.domain.model.EventRegistrationType
import com.lanmevel.app.domain.model.EventType

/**
 * Only routeId has a default, so callers may leave it out; every other nullable field must be
 * passed explicitly, even as null.
 */
data class EventSaveRequest(
    val title: String,
    val description: String,
    val eventType: EventType,
    val activity: EventActivity,
    val startDateTime: String,
    val meetingPointName: String,
    val latitude: Double,
    val longitude: Double,
    val city: String?,
    val department: String?,
    val distanceKm: Double?,
    val elevationGainMeters: Int?,
    val difficulty: String?,
    val priceType: EventPriceType,
    val price: Double?,
    val registrationType: EventRegistrationType,
    val registrationUrl: String?,
    val routeId: String? = null,
)
