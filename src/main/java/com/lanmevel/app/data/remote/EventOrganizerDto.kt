/*
 * Decodes an event organizer's id, name, type and verified flag, each nullable.
 */
package com.lanmevel.app.data.remote

data class EventOrganizerDto(
    val id: Int? = null,
    val name: String? = null,
    val type: String? = null,
    val verified: Boolean? = null
)
