/*
 * Moshi JSON shape for a route video, where absent keys become null and snake_case keys are
 * renamed.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class RouteVideoDto(
    val provider: String? = null,
    val url: String? = null,
    @Json(name = "youtube_id") val youtubeId: String? = null,
    @Json(name = "thumbnail_url") val thumbnailUrl: String? = null,
)
