/*
 * Holds the whole events screen as one immutable snapshot: the paged list with its filters, the
 * user's position and radius, map points, the opened event, the user's own events and preferences,
 * plus each action's loading flag and message. Every change replaces the value through copy.
 */
package com.lanmevel.app.ui.events

import com.lanmevel.app.domain.model.Event
import com.lanmevel.app.domain.model.EventMapPoint
import com.lanmevel.app.domain.model.EventPreferences

/**
 * Defaults describe page 1 of 1 with no events, a 50 km radius and no position; separate loading
 * flags let list, map, detail and form requests run side by side.
 */
data class EventsUiState(
    val loading: Boolean = false,
    val loadingNext: Boolean = false,
    val error: String? = null,
    val events: List<Event> = emptyList(),
    val page: Int = 1,
    val totalPages: Int = 1,
    val endReached: Boolean = false,
    val filters: EventFilters = EventFilters(),
    val radiusKm: Int = 50,
    val usingLocation: Boolean = false,
    val userLatitude: Double? = null,
    val userLongitude: Double? = null,
    val mapLoading: Boolean = false,
    val mapError: String? = null,
    val mapPoints: List<EventMapPoint> = emptyList(),
    val selectedMapPoint: EventMapPoint? = null,
    val detailLoading: Boolean = false,
    val detailError: String? = null,
    val selectedEvent: Event? = null,
    val participationLoading: Boolean = false,
    val cancelLoading: Boolean = false,
    val actionMessage: String? = null,
    val myEventsLoading: Boolean = false,
    val myEvents: List<Event> = emptyList(),
    val myEventsError: String? = null,
    val preferences: EventPreferences? = null,
    val createLoading: Boolean = false,
    val createMessage: String? = null,
    val updateLoading: Boolean = false,
    val updateMessage: String? = null
)
