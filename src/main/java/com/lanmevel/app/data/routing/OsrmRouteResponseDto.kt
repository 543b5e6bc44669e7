/*
 * Wraps the routes of an OSRM route reply, defaulting to an empty list.
 */
package com.lanmevel.app.data.routing

data class OsrmRouteResponseDto(
    val routes: List<OsrmRouteDto> = emptyList(),
)
