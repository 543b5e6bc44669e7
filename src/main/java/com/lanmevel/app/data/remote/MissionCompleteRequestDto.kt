/*
 * Describes the JSON body sent to complete a mission; Moshi @Json names map the Kotlin properties
 * to snake_case keys.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * Only comment and photoAttachmentId are optional; every metric and text field must be supplied.
 */
data class MissionCompleteRequestDto(
    @Json(name = "idempotency_key") val idempotencyKey: String,
    @Json(name = "coverage_pct") val coveragePct: Int,
    @Json(name = "distance_m") val distanceMeters: Double,
    @Json(name = "duration_s") val durationSeconds: Int,
    @Json(name = "accepted_points") val acceptedPoints: Int,
    val activity: String,
    val observation: String,
    val comment: String? = null,
    @Json(name = "photo_attachment_id") val photoAttachmentId: Int? = null
)
