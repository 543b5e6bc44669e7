/*
 * Body for creating a live session; the Json names map camelCase properties to snake_case keys,
 * and only routeId may be null.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class LiveCreateRequestDto(
    @Json(name = "route_id") val routeId: Int?,
    @Json(name = "battery_sharing") val batterySharing: Boolean,
    @Json(name = "device_name") val deviceName: String,
    @Json(name = "visibility") val visibility: String,
    @Json(name = "share_scope") val shareScope: String,
    @Json(name = "is_public") val isPublic: Boolean,
)
