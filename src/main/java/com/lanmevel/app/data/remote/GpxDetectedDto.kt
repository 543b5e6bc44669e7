/*
 * Holds distance, denivele and start and end coordinates as nullable strings; @Json maps the
 * snake_case keys to camelCase properties.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class GpxDetectedDto(
    val distance: String?,
    val denivele: String?,
    @Json(name = "start_lat") val startLat: String?,
    @Json(name = "start_lng") val startLng: String?,
    @Json(name = "end_lat") val endLat: String?,
    @Json(name = "end_lng") val endLng: String?
)
