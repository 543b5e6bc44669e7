/*
 * GPX track info for a route: an availability flag plus optional attachment id and URLs.
 */
package com.lanmevel.app.domain.model

data class RouteGpx(
    val available: Boolean,
    val attachmentId: Int?,
    val downloadUrl: String?,
    val geometryUrl: String?,
)
