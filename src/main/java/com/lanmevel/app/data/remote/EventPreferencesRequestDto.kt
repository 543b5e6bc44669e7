/*
 * Outgoing event preferences: every field is required and non-null, and @Json gives the snake_case
 * keys.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class EventPreferencesRequestDto(
    @Json(name = "notifications_enabled") val notificationsEnabled: Boolean,
    @Json(name = "radius_km") val radiusKm: Int,
    val activities: List<String>
)
