/*
 * Immutable value pairing a RoutePlan with its computed distance, duration, point geometry,
 * instructions, provider and profile.
 */
package com.lanmevel.app.domain.model

data class PlannedRoute(
    val id: String,
    val plan: RoutePlan,
    val distanceMeters: Double,
    val durationSeconds: Double,
    val geometry: List<GeoPointValue>,
    val instructions: List<NavigationInstruction>,
    val provider: String,
    val profile: String
)
