/*
 * Image metadata mapped from JSON by Moshi; every field is nullable, and attachment_id becomes
 * attachmentId.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class RouteImageDto(
    @Json(name = "attachment_id") val attachmentId: Int? = null,
    val url: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val alt: String? = null,
)
