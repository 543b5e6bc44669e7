/*
 * One OSRM route's total distance, duration and geometry; legs default to an empty list.
 */
package com.lanmevel.app.data.routing

data class OsrmRouteDto(
    val distance: Double,
    val duration: Double,
    val geometry: OsrmGeometryDto,
    val legs: List<OsrmLegDto> = emptyList(),
)
