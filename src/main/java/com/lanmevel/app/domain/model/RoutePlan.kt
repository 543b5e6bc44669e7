/*
 * Routing request: nullable start and destination, waypoints that default to empty, an activity
 * and a preference.
 */
package com.lanmevel.app.domain.model

data class RoutePlan(
    val start: GeoPointValue?,
    val destination: GeoPointValue?,
    val waypoints: List<GeoPointValue> = emptyList(),
    val activity: NavigationActivity,
    val preference: RoutePreference,
)
