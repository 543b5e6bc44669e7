/*
 * Drives the events screens from one state flow: each public action sets a loading flag, starts a
 * coroutine on the repository, then folds the Result into EventsUiState fields. The list comes
 * either from a nearby search around the last known position, filtered on the device, or from
 * paged queries built from the filters, and publishPage merges both into the state. Map loads
 * share one cancellable, debounced job. Most actions that write to the server first check the
 * stored session, and successful creates and updates reload the list and the user's own events.
 */
package com.lanmevel.app.ui.events

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import com.lanmevel.app.data.auth.AuthSessionStore
import com.lanmevel.app.data.events.EventPage
import com.lanmevel.app.data.events.EventQuery
import com.lanmevel.app.data.events.EventRepository
import com.lanmevel.app.domain.model.Event
import com.lanmevel.app.domain.model.EventActivity
import com.lanmevel.app.domain.model.EventMapPoint
import com.lanmevel.app.domain.model.EventParticipationStatus
import com.lanmevel.app.domain.model.EventPreferences
import com.lanmevel.app.domain.model.EventPriceType
import com.lanmevel.app.domain.model.EventType
import com.lanmevel.app.domain.model.RouteMapBounds
import kotlin.math.cos
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// Most recent last-known fix across enabled providers, or null without permission or on failure.
private fun lastKnownLocation(context: Context): Location? {
    // Either permission is enough; with neither, the function returns null before touching the
    // LocationManager.
    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    if (!fine && !coarse) return null
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    // getProviders(true) lists only enabled providers, the fix with the largest time wins, and any
    // exception thrown by these calls, such as a SecurityException, yields null.
    return runCatching {
        manager.getProviders(true)
            .mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
    }.getOrNull()
}

class EventsViewModel(
    private val repository: EventRepository,
    private val context: Context,
) : ViewModel() {
    private val _uiState = MutableStateFlow(EventsUiState())
    val uiState: StateFlow<EventsUiState> = _uiState.asStateFlow()
    /**
     * Single pending map request; loadMap cancels it before starting another, so only the latest
     * bounds can write mapPoints.
     */
    private var mapJob: Job? = null

    /**
     * The session store is initialised before loadPreferences because isLoggedIn reads its
     * session; refresh then starts the first list load.
     */
    init {
        AuthSessionStore.init(context.applicationContext)
        loadPreferences()
        refresh()
    }

    /**
     * Restarts the list at page 1. The position is read synchronously so usingLocation and the
     * coordinates are set before the request, and the list is emptied so old rows are not shown
     * while loading.
     */
    fun refresh() {
        val location = lastKnownLocation(context)
        _uiState.value = _uiState.value.copy(
            loading = true,
            error = null,
            events = emptyList(),
            page = 1,
            endReached = false,
            usingLocation = location != null,
            userLatitude = location?.latitude,
            userLongitude = location?.longitude,
        )
        viewModelScope.launch {
            // Snapshot taken after the reset above, so the request uses the current filters and
            // radius.
            val state = _uiState.value
            val result = if (location != null) {
                // The nearby call takes no filters, so they are applied here and the result is
                // rewritten as one page, e.g. 12 nearby events of which 4 match gives total 4 and
                // totalPages 1.
                repository.getNearby(location.latitude, location.longitude, state.radiusKm).map { page ->
                    val filtered = page.items.filter { it.matches(state.filters) }
                    page.copy(
                        total = filtered.size,
                        totalPages = 1,
                        items = filtered,
                    )
                }
            } else {
                // Without a position the filters travel in the EventQuery for page 1.
                repository.getEvents(query(state, page = 1))
            }
            publishPage(result, append = false)
        }
    }

    /**
     * Appends the next server page; ignored while any list load runs, once the end is reached, or
     * in location mode, where the list is one filtered page.
     */
    fun loadNextPage() {
        val state = _uiState.value
        if (state.loadingNext || state.loading || state.endReached || state.usingLocation) return
        _uiState.value = state.copy(loadingNext = true)
        viewModelScope.launch {
            // Uses the snapshot taken before loadingNext was set, so it asks for page + 1 with the
            // filters in force at that moment.
            publishPage(repository.getEvents(query(state, state.page + 1)), append = true)
        }
    }

    /**
     * Each filter setter changes one field and restarts the list; null clears that filter.
     */
    fun selectActivity(activity: EventActivity?) {
        _uiState.value = _uiState.value.copy(filters = _uiState.value.filters.copy(activity = activity))
        refresh()
    }

    fun selectType(type: EventType?) {
        _uiState.value = _uiState.value.copy(filters = _uiState.value.filters.copy(eventType = type))
        refresh()
    }

    fun selectPrice(price: EventPriceType?) {
        _uiState.value = _uiState.value.copy(filters = _uiState.value.filters.copy(priceType = price))
        refresh()
    }

    fun selectRadius(radiusKm: Int) {
        // Only these four radii are accepted; any other value, e.g. 30, is ignored without a
        // message. Radii loaded from preferences bypass this check.
        if (radiusKm !in listOf(10, 25, 50, 100)) return
        _uiState.value = _uiState.value.copy(radiusKm = radiusKm)
        refresh()
    }

    /**
     * Null bounds fall back to a box around the user's position; if that is also missing, null is
     * passed to getMap.
     */
    fun loadMap(bounds: RouteMapBounds?) {
        // Cancelling also stops a request still in its delay or fetch, so moves less than 350 ms
        // apart lead to a single request for the last bounds.
        mapJob?.cancel()
        mapJob = viewModelScope.launch {
            // Debounce successive map moves.
            delay(350)
            _uiState.value = _uiState.value.copy(mapLoading = true, mapError = null)
            val effectiveBounds = bounds ?: locationBounds(_uiState.value)
            repository.getMap(effectiveBounds).fold(
                onSuccess = { points ->
                    _uiState.value = _uiState.value.copy(mapLoading = false, mapPoints = points)
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(mapLoading = false, mapError = error.message)
                },
            )
        }
    }

    fun selectMapPoint(point: EventMapPoint?) {
        _uiState.value = _uiState.value.copy(selectedMapPoint = point)
    }

    /**
     * Clears the previous event first so it is not shown while this one loads.
     */
    fun loadDetail(eventId: String) {
        _uiState.value = _uiState.value.copy(
            detailLoading = true,
            selectedEvent = null,
            detailError = null,
        )
        viewModelScope.launch {
            repository.getEvent(eventId).fold(
                onSuccess = { event ->
                    _uiState.value = _uiState.value.copy(detailLoading = false, selectedEvent = event)
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(detailLoading = false, detailError = error.message)
                },
            )
        }
    }

    /**
     * Without a session only a message is set and nothing is sent; a second call while one is
     * running is dropped.
     */
    fun participate(eventId: String, status: EventParticipationStatus) {
        if (!isLoggedIn()) {
            _uiState.value = _uiState.value.copy(actionMessage = "Connecte-toi pour participer.")
            return
        }
        if (_uiState.value.participationLoading) return
        _uiState.value = _uiState.value.copy(participationLoading = true, actionMessage = null)
        viewModelScope.launch {
            // On success loadDetail reloads the event so selectedEvent reflects the server's
            // record; the message depends only on whether the status sent was Cancelled.
            repository.setParticipation(eventId, status).fold(
                onSuccess = {
                    _uiState.value = _uiState.value.copy(
                        participationLoading = false,
                        actionMessage = if (status == EventParticipationStatus.Cancelled) "Participation annulee." else "Participation enregistree.",
                    )
                    loadDetail(eventId)
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(participationLoading = false, actionMessage = error.message)
                },
            )
        }
    }

    /**
     * kind is passed unchanged to the repository; without a session the list is emptied and an
     * error text shown instead of a request.
     */
    fun loadMyEvents(kind: String = "upcoming") {
        if (!isLoggedIn()) {
            _uiState.value = _uiState.value.copy(myEvents = emptyList(), myEventsError = "Connecte-toi pour voir tes evenements.")
            return
        }
        _uiState.value = _uiState.value.copy(myEventsLoading = true, myEventsError = null)
        viewModelScope.launch {
            repository.myEvents(kind).fold(
                onSuccess = { events ->
                    _uiState.value = _uiState.value.copy(myEventsLoading = false, myEvents = events)
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(myEventsLoading = false, myEventsError = error.message)
                },
            )
        }
    }

    /**
     * Silent on failure and without a session; on success the saved radius replaces radiusKm,
     * which later refreshes and map bounds use.
     */
    fun loadPreferences() {
        if (!isLoggedIn()) return
        viewModelScope.launch {
            repository.preferences().onSuccess { preferences ->
                _uiState.value = _uiState.value.copy(preferences = preferences, radiusKm = preferences.radiusKm)
            }
        }
    }

    /**
     * The state takes the preferences the server returns, including its radius, rather than the
     * values passed in.
     */
    fun updatePreferences(enabled: Boolean, radiusKm: Int, activities: List<EventActivity>) {
        if (!isLoggedIn()) {
            _uiState.value = _uiState.value.copy(actionMessage = "Connecte-toi pour enregistrer les preferences.")
            return
        }
        val payload = EventPreferences(notificationsEnabled = enabled, radiusKm = radiusKm, activities = activities)
        viewModelScope.launch {
            repository.updatePreferences(payload).fold(
                onSuccess = { preferences ->
                    _uiState.value = _uiState.value.copy(
                        preferences = preferences,
                        radiusKm = preferences.radiusKm,
                        actionMessage = "Preferences enregistrees.",
                    )
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(actionMessage = error.message)
                },
            )
        }
    }

    /**
     * Checks run in order: session, local form validation, then the request; a validation error
     * lands in createMessage and nothing is sent.
     */
    fun create(form: EventFormState) {
        if (!isLoggedIn()) {
            _uiState.value = _uiState.value.copy(actionMessage = "Connecte-toi pour creer un evenement.")
            return
        }
        form.validationError()?.let { error ->
            _uiState.value = _uiState.value.copy(createMessage = error)
            return
        }
        _uiState.value = _uiState.value.copy(createLoading = true, createMessage = null)
        viewModelScope.launch {
            // On success the new event becomes selectedEvent, and refresh plus loadMyEvents reload
            // both lists.
            repository.create(form.toRequest()).fold(
                onSuccess = { event ->
                    _uiState.value = _uiState.value.copy(
                        createLoading = false,
                        createMessage = "Evenement envoye pour validation.",
                        selectedEvent = event,
                    )
                    refresh()
                    loadMyEvents()
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(createLoading = false, createMessage = error.message)
                },
            )
        }
    }

    /**
     * Mirrors create but targets eventId and reports through updateMessage, including the session
     * message.
     */
    fun update(eventId: String, form: EventFormState) {
        if (!isLoggedIn()) {
            _uiState.value = _uiState.value.copy(updateMessage = "Connecte-toi pour modifier cet evenement.")
            return
        }
        form.validationError()?.let { error ->
            _uiState.value = _uiState.value.copy(updateMessage = error)
            return
        }
        _uiState.value = _uiState.value.copy(updateLoading = true, updateMessage = null)
        viewModelScope.launch {
            repository.update(eventId, form.toRequest()).fold(
                onSuccess = { event ->
                    _uiState.value = _uiState.value.copy(
                        updateLoading = false,
                        updateMessage = "Evenement modifie.",
                        selectedEvent = event,
                    )
                    refresh()
                    loadMyEvents()
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(updateLoading = false, updateMessage = error.message)
                },
            )
        }
    }

    /**
     * Repeat calls are dropped while a cancellation runs; on success the server's copy of the
     * event replaces selectedEvent.
     */
    fun cancel(eventId: String) {
        if (_uiState.value.cancelLoading) return
        _uiState.value = _uiState.value.copy(cancelLoading = true, actionMessage = null)
        viewModelScope.launch {
            repository.cancel(eventId).fold(
                onSuccess = { event ->
                    _uiState.value = _uiState.value.copy(
                        cancelLoading = false,
                        actionMessage = "Evenement annule.",
                        selectedEvent = event,
                    )
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(cancelLoading = false, actionMessage = error.message)
                },
            )
        }
    }

    /**
     * Shared end of both list paths. append keeps the rows already shown, e.g. 20 plus 20 for page
     * 2; otherwise the page replaces them. endReached turns true at the last page (page 3 of 3) or
     * on an empty page (page 2 of 5 with no items). On failure events and page stay as they were,
     * and a fallback text covers a null message.
     */
    private fun publishPage(result: Result<EventPage>, append: Boolean) {
        result.fold(
            onSuccess = { page ->
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    loadingNext = false,
                    error = null,
                    events = (if (append) _uiState.value.events else emptyList()) + page.items,
                    page = page.page,
                    totalPages = page.totalPages,
                    endReached = page.page >= page.totalPages || page.items.isEmpty(),
                )
            },
            onFailure = { error ->
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    loadingNext = false,
                    error = error.message ?: "Impossible de charger les evenements.",
                )
            },
        )
    }

    /**
     * Only the page and the three filters reach the server; radius and position are not part of
     * the query.
     */
    private fun query(state: EventsUiState, page: Int = state.page): EventQuery =
        EventQuery(
            page = page,
            activity = state.filters.activity,
            eventType = state.filters.eventType,
            priceType = state.filters.priceType,
        )

    private fun isLoggedIn(): Boolean = AuthSessionStore.session.value != null

    /**
     * A null filter matches everything; every filter that is set must equal the event's field.
     */
    private fun Event.matches(filters: EventFilters): Boolean =
        (filters.activity == null || activityType == filters.activity)
            && (filters.eventType == null || eventType == filters.eventType)
            && (filters.priceType == null || priceType == filters.priceType)

    /**
     * Builds a box of radiusKm around the user, or null without coordinates. Latitude uses 111 km
     * per degree; longitude divides by 111·cos(lat), floored at 1 km per degree. For 50 km at
     * latitude 45: deltaLat ≈ 0.45°, deltaLon ≈ 50 / 78.5 ≈ 0.64°. Near a pole, e.g. latitude
     * 89.9, the floor gives deltaLon = 50°.
     */
    private fun locationBounds(state: EventsUiState): RouteMapBounds? {
        val lat = state.userLatitude ?: return null
        val lon = state.userLongitude ?: return null
        val deltaLat = state.radiusKm / API_KM_PER_DEGREE_LAT
        val deltaLon = state.radiusKm / max(API_KM_PER_DEGREE_LAT * cos(Math.toRadians(lat)), 1.0)
        return RouteMapBounds(
            minLongitude = lon - deltaLon,
            minLatitude = lat - deltaLat,
            maxLongitude = lon + deltaLon,
            maxLatitude = lat + deltaLat,
        )
    }

    /**
     * Builds the view model with a new EventRepository and the application context, so it does not
     * keep the caller's context.
     */
    class Factory(private val context: Context) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return EventsViewModel(EventRepository(), context.applicationContext) as T
        }
    }

    companion object {
        private const val API_KM_PER_DEGREE_LAT = 111.0
    }
}
