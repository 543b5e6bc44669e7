/*
 * One track point: coordinates, optional altitude in metres, optional time text.
 */
package com.lanmevel.app.domain.model

data class GpxPoint(
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double?,
    val time: String?,
)
