/*
 * OSRM route geometry as positions, each a list of numbers, empty by default.
 */
package com.lanmevel.app.data.routing

data class OsrmGeometryDto(
    val coordinates: List<List<Double>> = emptyList()
)
