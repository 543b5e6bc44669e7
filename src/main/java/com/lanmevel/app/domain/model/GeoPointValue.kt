/*
 * Coordinate pair that carries a non-null text label, with no range checks on latitude or
 * longitude.
 */
package com.lanmevel.app.domain.model

data class GeoPointValue(
    val latitude: Double,
    val longitude: Double,
    val label: String,
)
