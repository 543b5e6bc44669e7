/*
 * Picks the start, a waypoint by list index, or the destination.
 */
package com.lanmevel.app.ui.planner

sealed class PlannerPointTarget {
    data object Start : PlannerPointTarget()
    data class Waypoint(val index: Int) : PlannerPointTarget()
    data object Destination : PlannerPointTarget()
}
