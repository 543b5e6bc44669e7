/*
 * Holds the streak flags and counter read from JSON, with @Json mapping snake_case keys onto
 * properties that carry default values.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class StreaksDto(
    @Json(name = "active_weeks_current") val activeWeeksCurrent: Int = 0,
    @Json(name = "weekly_healthy_focus") val weeklyHealthyFocus: Boolean = true,
    @Json(name = "daily_pressure") val dailyPressure: Boolean = false,
)
