/*
 * Describes the image attached to an incident; every field is optional.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class IncidentPhotoDto(
    @Json(name = "attachment_id") val attachmentId: Int?,
    val url: String?,
    val width: Int?,
    val height: Int?,
    val alt: String?
)
