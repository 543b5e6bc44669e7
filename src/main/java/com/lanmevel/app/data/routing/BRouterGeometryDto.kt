/*
 * Route line as positions, each a list of numbers; defaults to empty.
 */
package com.lanmevel.app.data.routing

data class BRouterGeometryDto(
    val coordinates: List<List<Double>> = emptyList()
)
