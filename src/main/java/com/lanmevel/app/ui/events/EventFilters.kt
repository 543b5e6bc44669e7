/*
 * Holds the chosen event filters; a null field leaves that criterion unset.
 */
package com.lanmevel.app.ui.events

import com.lanmevel.app.domain.model.EventActivity
import com.lanmevel.app.domain.model.EventPriceType
import com.lanmevel.app.domain.model.EventType

data class EventFilters(
    val activity: EventActivity? = null,
    val eventType: EventType? = null,
    val priceType: EventPriceType? = null,
)
