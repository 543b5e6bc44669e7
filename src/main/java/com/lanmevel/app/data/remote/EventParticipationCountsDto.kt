/*
 * Carries the going and interested counts, read from the going_count and interested_count keys.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class EventParticipationCountsDto(
    @Json(name = "going_count") val goingCount: Int? = null,
    @Json(name = "interested_count") val interestedCount: Int? = null
)
