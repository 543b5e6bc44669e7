/*
 * Organizer record whose id, name and type may be null, while verified must always be given.
 */
package com.lanmevel.app.domain.model

data class EventOrganizer(
    val id: Int?,
    val name: String?,
    val type: String?,
    val verified: Boolean,
)
