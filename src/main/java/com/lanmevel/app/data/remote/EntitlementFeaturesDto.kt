/*
 * Entitlement feature flags read by Moshi from snake_case keys; each flag defaults to false, so a
 * missing key means the feature is off.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class EntitlementFeaturesDto(
    @Json(name = "multi_waypoint_routes")
    val multiWaypointRoutes: Boolean = false,
    @Json(name = "advanced_offline_maps")
    val advancedOfflineMaps: Boolean = false,
    @Json(name = "advanced_route_saving")
    val advancedRouteSaving: Boolean = false,
    @Json(name = "advanced_planning")
    val advancedPlanning: Boolean = false,
)
