/*
 * Personal-record payload holding three optional activities, each null when absent, mapped from
 * snake_case JSON names through @Json.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class RecordsDto(
    @Json(name = "longest_activity") val longestActivity: UserActivityDto? = null,
    @Json(name = "longest_duration") val longestDuration: UserActivityDto? = null,
    @Json(name = "highest_elevation_gain") val highestElevationGain: UserActivityDto? = null
)
