/*
 * Pairs a waypoint query string with an optional point, null by default.
 */
package com.lanmevel.app.ui.planner

import com.lanmevel.app.domain.model.GeoPointValue

data class WaypointDraft(
    val query: String = "",
    val point: GeoPointValue? = null,
)
