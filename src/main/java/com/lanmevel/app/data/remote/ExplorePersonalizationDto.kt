/*
 * Decodes personalization capability flags and an optional note from snake_case JSON.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * Nullable flags leave null distinct from false for callers.
 */
data class ExplorePersonalizationDto(
    val available: Boolean? = null,
    @Json(name = "done_by_me_supported") val doneByMeSupported: Boolean? = null,
    @Json(name = "new_km_for_me_supported") val newKmForMeSupported: Boolean? = null,
    @Json(name = "new_km_for_me_note") val newKmForMeNote: String? = null
)
