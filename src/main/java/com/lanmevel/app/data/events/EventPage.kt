/*
 * Immutable holder for one page of Event items plus its paging counts.
 */
package com.lanmevel.app.data.events

import com.lanmevel.app.domain.model.Event

/**
 * Being a data class, two pages with equal fields compare equal.
 */
data class EventPage(
    val page: Int,
    val perPage: Int,
    val total: Int,
    val totalPages: Int,
    val items: List<Event>,
)
