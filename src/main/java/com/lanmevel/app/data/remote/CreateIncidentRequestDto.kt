/*
 * Moshi request body for reporting an incident: the type, position, timestamp and idempotency key
 * are required, while accuracy, distance and description may be null.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class CreateIncidentRequestDto(
    @Json(name = "incident_type") val incidentType: String,
    val lat: Double,
    val lng: Double,
    val accuracy: Double?,
    val timestamp: Long,
    @Json(name = "distance_travelled") val distanceTravelled: Double?,
    val description: String?,
    @Json(name = "idempotency_key") val idempotencyKey: String,
)
