/*
 * Immutable paging and filter options for fetching Events, where every field has a default.
 */
package com.lanmevel.app.data.events

import com.lanmevel.app.domain.model.EventActivity
import com.lanmevel.app.domain.model.EventPriceType
import com.lanmevel.app.domain.model.EventType

/**
 * EventQuery() asks for page 1 with 20 items and applies no filter, since each filter defaults to
 * null.
 */
data class EventQuery(
    val page: Int = 1,
    val perPage: Int = 20,
    val activity: EventActivity? = null,
    val eventType: EventType? = null,
    val priceType: EventPriceType? = null,
    val dateFrom: String? = null,
    val dateTo: String? = null,
    val routeId: String? = null,
)
