/*
 * Holds flags a surprise response reports about personalization support. Each field is nullable
 * and defaults to null, so a missing key reads as null rather than false.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class SurprisePersonalizationDto(
    val available: Boolean? = null,
    @Json(name = "done_by_me_supported")
    val doneByMeSupported: Boolean? = null,
    @Json(name = "recent_completion_penalty_supported")
    val recentCompletionPenaltySupported: Boolean? = null,
    @Json(name = "new_km_for_me_supported")
    val newKmForMeSupported: Boolean? = null,
    @Json(name = "new_km_for_me_note")
    val newKmForMeNote: String? = null
)
