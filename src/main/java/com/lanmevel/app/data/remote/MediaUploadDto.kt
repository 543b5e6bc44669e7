/*
 * Upload result with every field nullable; detected holds GpxDetectedDto data when the response
 * includes it.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class MediaUploadDto(
    @Json(name = "attachment_id") val attachmentId: Int?,
    val type: String?,
    val url: String?,
    val detected: GpxDetectedDto?,
)
