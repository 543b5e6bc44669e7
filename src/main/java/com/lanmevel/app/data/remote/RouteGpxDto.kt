/*
 * Maps a route's GPX block, renaming snake_case keys to camelCase; any field missing from the JSON
 * stays null.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class RouteGpxDto(
    val available: Boolean? = null,
    @Json(name = "attachment_id") val attachmentId: Int? = null,
    @Json(name = "download_url") val downloadUrl: String? = null,
    @Json(name = "geometry_url") val geometryUrl: String? = null,
)
