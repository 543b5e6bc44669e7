/*
 * Request body carrying a participation status, which unlike the response fields is required.
 */
package com.lanmevel.app.data.remote

data class EventParticipationRequestDto(
    val status: String
)
