/*
 * Holds the JSON reply to a mission completion, where every field is nullable and defaults to
 * null.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * Callers must null-check each field, including the Boolean flags missionComplete and duplicate.
 */
data class MissionCompletionDto(
    @Json(name = "verification_id") val verificationId: Int? = null,
    @Json(name = "mission_id") val missionId: String? = null,
    val status: String? = null,
    @Json(name = "coverage_pct") val coveragePct: Int? = null,
    @Json(name = "xp_awarded") val xpAwarded: Int? = null,
    @Json(name = "mission_complete") val missionComplete: Boolean? = null,
    val duplicate: Boolean? = null,
    val message: String? = null
)
