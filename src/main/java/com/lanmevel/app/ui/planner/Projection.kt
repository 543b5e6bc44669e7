/*
 * Holds two distances: one along the route from its start, and one off the route.
 */
package com.lanmevel.app.ui.planner

internal data class Projection(
    val distanceFromStart: Double,
    val distanceToRoute: Double,
)
