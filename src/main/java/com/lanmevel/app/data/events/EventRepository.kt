package com.lanmevel.app.data.events

import com.lanmevel.app.data.remote.EventApi
import com.lanmevel.app.data.remote.EventDto
import com.lanmevel.app.data.remote.EventListDto
import com.lanmevel.app.data.remote.EventMapDto
import com.lanmevel.app.data.remote.EventMapPointDto
import com.lanmevel.app.data.remote.EventParticipationRequestDto
import com.lanmevel.app.data.remote.EventPreferencesDto
import com.lanmevel.app.data.remote.EventPreferencesRequestDto
import com.lanmevel.app.data.remote.EventSaveRequestDto
import com.lanmevel.app.data.remote.MyEventsDto
import com.lanmevel.app.data.remote.NetworkClient
import com.lanmevel.app.domain.model.Event
import com.lanmevel.app.domain.model.EventActivity
import com.lanmevel.app.domain.model.EventMapPoint
import com.lanmevel.app.domain.model.EventParticipationStatus
import com.lanmevel.app.domain.model.EventPreferences
import com.lanmevel.app.domain.model.EventPriceType
import com.lanmevel.app.domain.model.EventType
import com.lanmevel.app.domain.model.RouteMapBounds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EventRepository(
    private val api: EventApi = NetworkClient.eventApi
) {
    suspend fun getEvents(filters: EventQuery = EventQuery()): Result<EventPage> = apiResult {
        val response = api.events(
            page = filters.page,
            perPage = filters.perPage,
            activity = filters.activity?.toApi(),
            eventType = filters.eventType?.toApi(),
            priceType = filters.priceType?.toApi(),
            dateFrom = filters.dateFrom,
            dateTo = filters.dateTo,
            routeId = filters.routeId
        )
        // Missing paging fields fall back to the requested page and size, with total 0 and at
        // least one page. Items that fail to map are dropped, so items can be shorter than
        // perPage.
        EventPage(
            page = response.page ?: filters.page,
            perPage = response.perPage ?: filters.perPage,
            total = response.total ?: 0,
            totalPages = response.totalPages ?: 1,
            items = response.items.orEmpty().mapNotNull { it.toDomainOrNull() }
        )
    }

    suspend fun getNearby(
        latitude: Double,
        longitude: Double,
        radiusKm: Int,
        pageSize: Int = 50
    ): Result<EventPage> = apiResult {
        val response = api.nearby(latitude, longitude, radiusKm, pageSize)
        // The nearby call takes no page number, so a missing page is taken as the first one.
        EventPage(response.page ?: 1, response.perPage ?: pageSize, response.total ?: 0, response.totalPages ?: 1, response.items.orEmpty().mapNotNull { it.toDomainOrNull() })
    }

    suspend fun getMap(bounds: RouteMapBounds?, limit: Int = 200): Result<List<EventMapPoint>> = apiResult {
        // Null bounds sends no bbox, so the server picks the area; limit caps the points returned.
        api.map(bbox = bounds?.toBboxQuery(), limit = limit).items.orEmpty().mapNotNull { it.toDomainOrNull() }
    }

    suspend fun getEvent(eventId: String): Result<Event> = apiResult {
        // A body that cannot be mapped is reported as a failure rather than returned as a partial
        // event.
        api.event(eventId).toDomainOrNull() ?: throw EventDataException("Evenement introuvable.")
    }

    suspend fun create(request: EventSaveRequest): Result<Event> = apiResult {
        api.create(request.toDto()).toDomainOrNull() ?: throw EventDataException("Evenement incomplet.")
    }

    suspend fun update(eventId: String, request: EventSaveRequest): Result<Event> = apiResult {
        api.update(eventId, request.toDto()).toDomainOrNull() ?: throw EventDataException("Evenement incomplet.")
    }

    suspend fun cancel(eventId: String): Result<Event> = apiResult {
        api.cancel(eventId).toDomainOrNull() ?: throw EventDataException("Evenement incomplet.")
    }

    suspend fun setParticipation(eventId: String, status: EventParticipationStatus): Result<Unit> = apiResult {
        // The response body is ignored; only success or failure reaches the caller.
        api.participation(eventId, EventParticipationRequestDto(status.toApi()))
        Unit
    }

    suspend fun myEvents(kind: String): Result<List<Event>> = apiResult {
        api.myEvents(kind).items.orEmpty().mapNotNull { it.toDomainOrNull() }
    }

    suspend fun preferences(): Result<EventPreferences> = apiResult {
        api.preferences().toDomain()
    }

    suspend fun updatePreferences(preferences: EventPreferences): Result<EventPreferences> = apiResult {
        val dto = EventPreferencesRequestDto(
            notificationsEnabled = preferences.notificationsEnabled,
            radiusKm = preferences.radiusKm,
            activities = preferences.activities.map { it.toApi() }
        )
        // The result is what the server returns, which may differ from the preferences sent.
        api.updatePreferences(dto).toDomain()
    }

    // Runs the call on the IO dispatcher and maps any failure to an event exception.
    private suspend fun <T> apiResult(block: suspend () -> T): Result<T> =
        withContext(Dispatchers.IO) {
            // A failure is replaced by its mapped exception; if the mapping itself throws, that
            // throw becomes the failure instead.
            runCatching { block() }
                .recoverCatching { throw it.toEventException() }
        }
}
