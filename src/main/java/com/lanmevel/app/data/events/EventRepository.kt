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
import android.text.Html
import com.lanmevel.app.domain.model.EventOrganizer
import com.lanmevel.app.domain.model.EventParticipationCounts
import com.lanmevel.app.domain.model.EventRegistrationType
import com.lanmevel.app.domain.model.EventRoute
import com.lanmevel.app.domain.model.EventStatus
import java.io.IOException
import java.net.SocketTimeoutException
import retrofit2.HttpException

/**
 * The api parameter defaults to NetworkClient.eventApi; passing another EventApi replaces every
 * endpoint the repository calls.
 */
class EventRepository(
    private val api: EventApi = NetworkClient.eventApi
) {
    /**
     * Null filters are sent as null; enum filters are turned into their API strings by the toApi
     * converters below.
     */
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
        // Same fallbacks as getEvents, except that page defaults to 1 because no page is
        // requested, and perPage defaults to pageSize.
        EventPage(response.page ?: 1, response.perPage ?: pageSize, response.total ?: 0, response.totalPages ?: 1, response.items.orEmpty().mapNotNull { it.toDomainOrNull() })
    }

    /**
     * A null bounds sends no bbox. Points missing an id, a non-blank title or either coordinate
     * are dropped.
     */
    suspend fun getMap(bounds: RouteMapBounds?, limit: Int = 200): Result<List<EventMapPoint>> = apiResult {
        api.map(bbox = bounds?.toBboxQuery(), limit = limit).items.orEmpty().mapNotNull { it.toDomainOrNull() }
    }

    suspend fun getEvent(eventId: String): Result<Event> = apiResult {
        // An unusable event is raised as EventDataException, which toEventException passes through
        // unchanged. The caller therefore sees the same text as for an HTTP 404, but as a
        // different exception type.
        api.event(eventId).toDomainOrNull() ?: throw EventDataException("Evenement introuvable.")
    }

    suspend fun create(request: EventSaveRequest): Result<Event> = apiResult {
        // Create, update and cancel all report an unusable returned event as EventDataException
        // "Evenement incomplet.".
        api.create(request.toDto()).toDomainOrNull() ?: throw EventDataException("Evenement incomplet.")
    }

    suspend fun update(eventId: String, request: EventSaveRequest): Result<Event> = apiResult {
        api.update(eventId, request.toDto()).toDomainOrNull() ?: throw EventDataException("Evenement incomplet.")
    }

    suspend fun cancel(eventId: String): Result<Event> = apiResult {
        api.cancel(eventId).toDomainOrNull() ?: throw EventDataException("Evenement incomplet.")
    }

    suspend fun setParticipation(eventId: String, status: EventParticipationStatus): Result<Unit> = apiResult {
        // The response is ignored; success only means the call did not throw.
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
        api.updatePreferences(dto).toDomain()
    }

    // Runs the call on the IO dispatcher and maps any failure to an event exception.
    private suspend fun <T> apiResult(block: suspend () -> T): Result<T> =
        withContext(Dispatchers.IO) {
            // The recoverCatching lambda always throws, so the Result stays a failure, but it now
            // holds the translated exception instead of the original one.
            runCatching { block() }
                .recoverCatching { throw it.toEventException() }
        }
}

/**
 * Returns null when the id is missing or the title is blank after HTML cleanup; for example, "<b>
 * </b>" cleans to "" and the event is dropped. The organizer object is always built, with verified
 * true only when the API sends true. Participation counts default to 0, while dates, numbers,
 * currency and registrationUrl are copied as-is.
 */
fun EventDto.toDomainOrNull(): Event? {
    val eventId = id ?: return null
    val eventTitle = title.cleanApiText().ifBlank { return null }
    return Event(
        id = eventId.toString(),
        title = eventTitle,
        url = url.cleanApiTextOrNull(),
        eventType = eventType.toEventType(),
        activityType = activityType.toEventActivity(),
        status = status.toEventStatus(),
        startDateTime = startDateTime,
        endDateTime = endDateTime,
        meetingPointName = meetingPointName.cleanApiTextOrNull(),
        latitude = latitude,
        longitude = longitude,
        city = city.cleanApiTextOrNull(),
        department = department.cleanApiTextOrNull(),
        distanceKm = distanceKm,
        elevationGainMeters = elevationGainMeters,
        difficulty = difficulty,
        priceType = priceType.toEventPriceType(),
        price = price,
        currency = currency,
        registrationType = registrationType.toEventRegistrationType(),
        registrationUrl = registrationUrl,
        organizer = EventOrganizer(
            id = organizer?.id,
            name = organizer?.name.cleanApiTextOrNull(),
            type = organizer?.type.cleanApiTextOrNull(),
            verified = organizer?.verified == true
        ),
        participation = EventParticipationCounts(
            going = participations?.goingCount ?: 0,
            interested = participations?.interestedCount ?: 0
        ),
        routeId = routeId?.toString() ?: route?.id?.toString(),
        route = route?.id?.let {
            // routeId prefers the top-level routeId and falls back to the nested route's id. The
            // nested EventRoute is built only when route.id is present, so a route with a title
            // but no id is discarded.
            EventRoute(
                id = it.toString(),
                title = route.title.cleanApiTextOrNull(),
                url = route.url.cleanApiTextOrNull()
            )
        },
        description = description.cleanApiTextOrNull(),
        coverImageUrl = coverImage?.url,
        distanceFromUserKm = distanceFromUserKm
    )
}

/**
 * The local eventId shadows the property. Each return null, including those inside the constructor
 * arguments, exits before any EventMapPoint is built when the id, title, lat or lng is missing.
 */
fun EventMapPointDto.toDomainOrNull(): EventMapPoint? {
    val eventId = eventId ?: return null
    val eventTitle = title.cleanApiText().ifBlank { return null }
    return EventMapPoint(
        eventId = eventId.toString(),
        title = eventTitle,
        latitude = lat ?: return null,
        longitude = lng ?: return null,
        eventType = eventType.toEventType(),
        activityType = activityType.toEventActivity(),
        startDateTime = startDateTime,
        priceType = priceType.toEventPriceType(),
        price = price,
        organizerVerified = organizerVerified == true
    )
}

/**
 * Null becomes an empty string. HTML tags are stripped, entities such as "&amp;" are decoded, and
 * surrounding whitespace (including newlines left by block tags) is trimmed.
 */
private fun String?.cleanApiText(): String =
    Html.fromHtml(orEmpty(), Html.FROM_HTML_MODE_LEGACY).toString().trim()

/**
 * Null, empty and tag-only strings all become null.
 */
private fun String?.cleanApiTextOrNull(): String? =
    cleanApiText().ifBlank { null }

/**
 * Notifications are on unless the API sends false, so null means enabled. Activities drop "all",
 * map unknown strings to Mixed, and fall back to every activity when nothing is left. For example,
 * ["all"] gives all entries, and ["mtb","x"] gives [Mtb, Mixed].
 */
fun EventPreferencesDto.toDomain(): EventPreferences =
    EventPreferences(
        notificationsEnabled = notificationsEnabled != false,
        // Only the radii offered by the app are accepted; anything else falls back to 50 km.
        radiusKm = radiusKm.takeIf { it in setOf(10, 25, 50, 100) } ?: 50,
        activities = activities.orEmpty()
            .filterNot { it == "all" }
            .map { activity -> activity.toEventActivity() }
            .ifEmpty { EventActivity.entries }
    )

/**
 * Organizer name, organizer type and status are fixed literals whatever the request holds, so
 * every saved event is sent as pending_review. A Free price type forces price to 0.0.
 */
private fun EventSaveRequest.toDto(): EventSaveRequestDto =
    EventSaveRequestDto(
        title = title,
        description = description,
        eventType = eventType.toApi(),
        activityType = activity.toApi(),
        organizerName = "Sentier Ouvert",
        organizerType = "community",
        status = "pending_review",
        startDateTime = startDateTime,
        meetingPointName = meetingPointName,
        latitude = latitude,
        longitude = longitude,
        city = city,
        department = department,
        distanceKm = distanceKm,
        elevationGainMeters = elevationGainMeters,
        difficulty = difficulty,
        priceType = priceType.toApi(),
        price = if (priceType == EventPriceType.Free) 0.0 else price,
        registrationType = registrationType.toApi(),
        registrationUrl = registrationUrl,
        routeId = routeId
    )

/**
 * These strings are the ones toEventActivity reads back, except that the reverse direction maps
 * any unknown string to Mixed.
 */
fun EventActivity.toApi(): String = when (this) {
    EventActivity.Mtb -> "mtb"
    EventActivity.Hiking -> "hiking"
    EventActivity.Cycling -> "cycling"
    EventActivity.Walking -> "walking"
    EventActivity.Running -> "running"
    EventActivity.Trail -> "trail"
    EventActivity.Mixed -> "mixed"
}

/**
 * Only "official_event" parses back to Official; any other string, including null, reads as
 * Community.
 */
fun EventType.toApi(): String = when (this) {
    EventType.Official -> "official_event"
    EventType.Community -> "community_ride"
}

/**
 * Only "paid" parses back to Paid; null or anything else reads as Free.
 */
fun EventPriceType.toApi(): String = when (this) {
    EventPriceType.Free -> "free"
    EventPriceType.Paid -> "paid"
}

/**
 * On parsing, null or any unlisted string becomes None.
 */
fun EventRegistrationType.toApi(): String = when (this) {
    EventRegistrationType.None -> "none"
    EventRegistrationType.External -> "external"
    EventRegistrationType.OnSite -> "on_site"
}

/**
 * toApi is the only converter for participation status here; no reverse mapping exists.
 */
fun EventParticipationStatus.toApi(): String = when (this) {
    EventParticipationStatus.Interested -> "interested"
    EventParticipationStatus.Going -> "going"
    EventParticipationStatus.Cancelled -> "cancelled"
}

private fun String?.toEventType(): EventType =
    if (this == "official_event") EventType.Official else EventType.Community

private fun String?.toEventActivity(): EventActivity =
    when (this) {
        "mtb" -> EventActivity.Mtb
        "hiking" -> EventActivity.Hiking
        "cycling" -> EventActivity.Cycling
        "walking" -> EventActivity.Walking
        "running" -> EventActivity.Running
        "trail" -> EventActivity.Trail
        else -> EventActivity.Mixed
    }

/**
 * There is no "published" case; any unlisted or null status, including that string, falls to
 * Published.
 */
private fun String?.toEventStatus(): EventStatus =
    when (this) {
        "pending_review" -> EventStatus.PendingReview
        "draft" -> EventStatus.Draft
        "cancelled" -> EventStatus.Cancelled
        "completed" -> EventStatus.Completed
        else -> EventStatus.Published
    }

private fun String?.toEventPriceType(): EventPriceType =
    if (this == "paid") EventPriceType.Paid else EventPriceType.Free

private fun String?.toEventRegistrationType(): EventRegistrationType =
    when (this) {
        "external" -> EventRegistrationType.External
        "on_site" -> EventRegistrationType.OnSite
        else -> EventRegistrationType.None
    }

/**
 * SocketTimeoutException must be checked before IOException because it is a subclass and would
 * otherwise get the generic connection message. EventDataException is kept as-is so the
 * repository's own messages survive. HTTP errors are mapped by status code, so 500 becomes "Erreur
 * serveur 500.". Any other throwable becomes a generic EventDataException.
 */
private fun Throwable.toEventException(): Throwable =
    when (this) {
        is SocketTimeoutException -> EventNetworkException("Le serveur met trop de temps a repondre.")
        is IOException -> EventNetworkException("Connexion impossible. Verifie le reseau.")
        is EventDataException -> this
        is HttpException -> when (code()) {
            401 -> EventNetworkException("Connexion requise.")
            403 -> EventNetworkException("Action non autorisee.")
            404 -> EventNetworkException("Evenement introuvable.")
            else -> EventNetworkException("Erreur serveur ${code()}.")
        }
        else -> EventDataException("Reponse API evenement invalide.")
    }
