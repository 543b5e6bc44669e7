/*
 * Describes a route video; provider, id, link and thumbnail are all nullable.
 */
package com.lanmevel.app.domain.model

data class RouteVideo(
    val provider: String?,
    val youtubeId: String?,
    val url: String?,
    val thumbnailUrl: String?
)
