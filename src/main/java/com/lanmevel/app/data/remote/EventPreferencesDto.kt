/*
 * Holds event preferences read from JSON: every field is nullable, and @Json maps snake_case keys.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class EventPreferencesDto(
    @Json(name = "notifications_enabled") val notificationsEnabled: Boolean? = null,
    @Json(name = "radius_km") val radiusKm: Int? = null,
    val activities: List<String>? = null
)
