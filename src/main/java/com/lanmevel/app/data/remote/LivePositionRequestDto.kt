/*
 * Body for one position update: coordinates, timestamp and distance are required, while accuracy,
 * battery level and status label may be null.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class LivePositionRequestDto(
    val lat: Double,
    val lng: Double,
    val accuracy: Float?,
    val timestamp: Long,
    @Json(name = "distance_travelled") val distanceTravelled: Double,
    @Json(name = "battery_level") val batteryLevel: Int?,
    @Json(name = "status_label") val statusLabel: String?,
)
