/*
 * Immutable location fix; accuracy and altitude are optional, the timestamp is required.
 */
package com.lanmevel.app.domain.model

data class TrackingLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
    val altitudeMeters: Double?,
    val timestampMillis: Long,
)
