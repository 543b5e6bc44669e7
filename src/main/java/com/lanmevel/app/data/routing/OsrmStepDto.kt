/*
 * One OSRM route step: its distance, duration, street name (blank by default) and maneuver.
 */
package com.lanmevel.app.data.routing

data class OsrmStepDto(
    val distance: Double,
    val duration: Double,
    val name: String = "",
    val maneuver: OsrmManeuverDto,
)
