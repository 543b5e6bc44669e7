/*
 * OSRM turn instruction: type is required, modifier may be null, and location defaults to empty.
 */
package com.lanmevel.app.data.routing

data class OsrmManeuverDto(
    val type: String,
    val modifier: String?,
    val location: List<Double> = emptyList()
)
