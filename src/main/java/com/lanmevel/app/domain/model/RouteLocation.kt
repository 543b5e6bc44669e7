/*
 * A route's place and start point, where every field, including the coordinates, may be null.
 */
package com.lanmevel.app.domain.model

data class RouteLocation(
    val city: String?,
    val department: String?,
    val region: String?,
    val country: String?,
    val startLabel: String?,
    val startLatitude: Double?,
    val startLongitude: Double?,
)
