/*
 * Map marker for one route: its position, origin, optional source details, difficulty, activities
 * and thumbnail.
 */
package com.lanmevel.app.domain.model

data class RouteMapPoint(
    val routeId: String,
    val title: String,
    val latitude: Double,
    val longitude: Double,
    val origin: RouteOrigin,
    val source: RouteSource?,
    val verificationStatus: String?,
    val difficulty: String?,
    val activities: List<ActivityType>,
    val thumbnailUrl: String?,
)
