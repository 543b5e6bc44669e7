/*
 * Holds the planner screen's state as one immutable value; the start, destination and waypoints
 * decide canCalculate.
 */
package com.lanmevel.app.ui.planner

import com.lanmevel.app.domain.model.GeoPointValue
import com.lanmevel.app.domain.model.NavigationActivity
import com.lanmevel.app.domain.model.PlannedRoute
import com.lanmevel.app.domain.model.RoutePreference

data class RoutePlannerUiState(
    val start: GeoPointValue? = null,
    val startQuery: String = "",
    val destination: GeoPointValue? = null,
    val destinationQuery: String = "",
    val waypoints: List<WaypointDraft> = emptyList(),
    val searchTarget: PlannerPointTarget = PlannerPointTarget.Destination,
    val mapPickerTarget: PlannerPointTarget? = null,
    val activity: NavigationActivity = NavigationActivity.MountainBike,
    val preference: RoutePreference = RoutePreference.Balanced,
    val searchResults: List<GeoPointValue> = emptyList(),
    val route: PlannedRoute? = null,
    val statusMessage: String? = null,
    val isLoading: Boolean = false,
    val canUseMultiWaypoints: Boolean = false,
    val maxWaypoints: Int = 0,
    val showPaywall: Boolean = false,
) {
    /**
     * Recomputed on each read: true only when not loading, both ends are set and every waypoint
     * has a point; an empty waypoint list passes, since all() on an empty list is true.
     */
    val canCalculate: Boolean
        get() = !isLoading && start != null && destination != null && waypoints.all { it.point != null }
}
