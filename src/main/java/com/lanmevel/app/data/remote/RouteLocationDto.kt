/*
 * Route location parsed by Moshi: place names plus a start point whose label, latitude and
 * longitude are each independently nullable.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class RouteLocationDto(
    val city: String? = null,
    val department: String? = null,
    val region: String? = null,
    val country: String? = null,
    @Json(name = "start_label") val startLabel: String? = null,
    @Json(name = "start_lat") val startLatitude: Double? = null,
    @Json(name = "start_lng") val startLongitude: Double? = null,
)
