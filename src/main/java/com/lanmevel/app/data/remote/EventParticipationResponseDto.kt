/*
 * Decodes the reply to a participation change: event, user, resulting status and updated counts,
 * each nullable.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class EventParticipationResponseDto(
    @Json(name = "event_id") val eventId: Int? = null,
    @Json(name = "user_id") val userId: Int? = null,
    val status: String? = null,
    val counts: EventParticipationCountsDto? = null
)
