/*
 * Holds the route-planning screen's state in one StateFlow: endpoints, ordered waypoint drafts,
 * activity and preference, search results, map-picker target and the computed route. Every change
 * is made through an immutable copy. An entitlements collector keeps the waypoint limits current.
 * Place search and route calculation run as cancellable coroutines that raise isLoading and then
 * write back either a result or a status message. reload either restores and clears the
 * repository's cached route, or resets the draft while keeping the entitlement fields. Top-level
 * helpers choose the preference list for each activity and derive navigation metrics by projecting
 * the location onto the route polyline with haversine distances.
 */
package com.lanmevel.app.ui.planner

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lanmevel.app.data.entitlements.FeatureAccess
import com.lanmevel.app.data.routing.RoutePlannerRepository
import com.lanmevel.app.domain.model.GeoPointValue
import com.lanmevel.app.domain.model.NavigationActivity
import com.lanmevel.app.domain.model.RoutePlan
import com.lanmevel.app.domain.model.RoutePreference
import com.lanmevel.app.domain.model.TrackingLocation
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.lanmevel.app.domain.model.NavigationMetrics
import com.lanmevel.app.domain.model.PlannedRoute
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

// =============================================================================
// ViewModel de l'écran de planification d'itinéraire : droits d'accès aux
// étapes, restauration de l'itinéraire en cache, recherche de lieu et calcul.
// =============================================================================
class RoutePlannerViewModel(
    context: Context,
) : ViewModel() {

    /**
     * Only the application context is kept, and it is what both repository init calls receive.
     */
    private val appContext = context.applicationContext
    /**
     * Every mutation below goes through update with copy, so collectors of uiState only ever see
     * whole snapshots.
     */
    private val _uiState = MutableStateFlow(RoutePlannerUiState())
    val uiState: StateFlow<RoutePlannerUiState> = _uiState.asStateFlow()

    /**
     * At most one search and one calculation are tracked; starting a new one cancels the previous
     * job first.
     */
    private var searchJob: Job? = null
    private var calculationJob: Job? = null

    /**
     * Both singletons are initialised before the collector and the sync below can touch them.
     */
    init {
        FeatureAccess.init(appContext)
        RoutePlannerRepository.init(appContext)

        viewModelScope.launch {
            // This runs for the ViewModel's lifetime, and each emission rewrites only the two
            // entitlement fields, leaving the draft untouched.
            FeatureAccess.entitlements.collect { entitlements ->
                _uiState.update { state ->
                    state.copy(
                        canUseMultiWaypoints = entitlements.multiWaypointRoutes,
                        maxWaypoints = entitlements.maxWaypoints,
                    )
                }
            }
        }
        viewModelScope.launch {
            // A failed sync is swallowed, so the screen keeps whatever entitlements the flow
            // already holds.
            runCatching { FeatureAccess.sync() }
        }
    }

    /**
     * Réinitialise le brouillon ou restaure le dernier itinéraire calculé.
     */
    fun reload(restoreCachedRoute: Boolean = false) {
        RoutePlannerRepository.init(appContext)
        viewModelScope.launch {
            // The sync is awaited, successfully or not, before the draft is restored or reset.
            runCatching { FeatureAccess.sync() }
            if (restoreCachedRoute) loadCachedRoute() else resetPlanner()
        }
    }

    /**
     * Le départ saisi est explicitement détaché de la position réelle jusqu'au
     * choix d'un nouveau lieu ou d'un retour à la position actuelle.
     */
    fun onStartQueryChanged(value: String) {
        // Clearing start means calculateRoute will refuse until a place is picked again. Results
        // are dropped only when the last search targeted this field.
        _uiState.update { state ->
            state.copy(
                startQuery = value,
                start = null,
                searchResults = if (state.searchTarget == PlannerPointTarget.Start) emptyList() else state.searchResults,
            )
        }
    }

    fun onDestinationQueryChanged(value: String) {
        _uiState.update { state ->
            state.copy(
                destinationQuery = value,
                destination = null,
                searchResults = if (state.searchTarget == PlannerPointTarget.Destination) emptyList() else state.searchResults,
            )
        }
    }

    /**
     * An out-of-range index leaves the waypoints unchanged through updateAt, while results are
     * still cleared if the last search targeted that index.
     */
    fun onWaypointQueryChanged(index: Int, value: String) {
        _uiState.update { state ->
            state.copy(
                waypoints = state.waypoints.updateAt(index) {
                    it.copy(query = value, point = null)
                },
                searchResults = if (state.searchTarget == PlannerPointTarget.Waypoint(index)) {
                    emptyList()
                } else {
                    state.searchResults
                },
            )
        }
    }

    /**
     * The preference is reset to the first entry of preferencesFor, so a preference not offered
     * for the new activity never stays selected.
     */
    fun selectActivity(activity: NavigationActivity) {
        _uiState.update { state ->
            state.copy(activity = activity, preference = defaultPreference(activity))
        }
    }

    fun selectPreference(preference: RoutePreference) {
        _uiState.update { it.copy(preference = preference) }
    }

    /**
     * A null point only sets a message and leaves any existing start as it was.
     */
    fun useCurrentLocation(point: GeoPointValue?) {
        _uiState.update { state ->
            if (point == null) {
                state.copy(statusMessage = "Position actuelle indisponible.")
            } else {
                state.copy(
                    start = point,
                    startQuery = point.label,
                    searchResults = emptyList(),
                    statusMessage = "Depart: ma position.",
                )
            }
        }
    }

    /**
     * Each search reads its query from the current state. For a waypoint index that does not
     * exist, the query is empty, and search ignores blank queries.
     */
    fun searchStart() = search(PlannerPointTarget.Start, _uiState.value.startQuery)
    fun searchDestination() = search(PlannerPointTarget.Destination, _uiState.value.destinationQuery)
    fun searchWaypoint(index: Int) = search(
        PlannerPointTarget.Waypoint(index),
        _uiState.value.waypoints.getOrNull(index)?.query.orEmpty(),
    )

    /**
     * Applique immédiatement le lieu choisi au champ ciblé par la recherche.
     */
    fun pickSearchResult(point: GeoPointValue) {
        // The target comes from searchTarget, recorded when the search started, not from the
        // caller. If that waypoint was removed in the meantime, the waypoints stay unchanged but
        // the results are still cleared.
        _uiState.update { state ->
            when (val target = state.searchTarget) {
                PlannerPointTarget.Start -> state.copy(
                    start = point,
                    startQuery = point.label,
                    searchResults = emptyList(),
                )
                PlannerPointTarget.Destination -> state.copy(
                    destination = point,
                    destinationQuery = point.label,
                    searchResults = emptyList(),
                )
                is PlannerPointTarget.Waypoint -> state.copy(
                    waypoints = state.waypoints.updateAt(target.index) {
                        it.copy(query = point.label, point = point)
                    },
                    searchResults = emptyList(),
                )
            }
        }
    }

    /**
     * La cible est conservée pour le sélecteur de point sur la carte.
     */
    fun openMapPicker(target: PlannerPointTarget) {
        _uiState.update { state ->
            state.copy(mapPickerTarget = target, searchResults = emptyList())
        }
    }

    /**
     * Unlike pickSearchResult, the target is given explicitly and the search results are left as
     * they are; only the picker is closed.
     */
    fun useMapPoint(target: PlannerPointTarget, point: GeoPointValue) {
        _uiState.update { state ->
            when (target) {
                PlannerPointTarget.Start -> state.copy(
                    start = point,
                    startQuery = point.label,
                    mapPickerTarget = null,
                )
                PlannerPointTarget.Destination -> state.copy(
                    destination = point,
                    destinationQuery = point.label,
                    mapPickerTarget = null,
                )
                is PlannerPointTarget.Waypoint -> state.copy(
                    waypoints = state.waypoints.updateAt(target.index) {
                        it.copy(query = point.label, point = point)
                    },
                    mapPickerTarget = null,
                )
            }
        }
    }

    fun cancelMapPicker() {
        _uiState.update { it.copy(mapPickerTarget = null) }
    }

    /**
     * An unresolved side carries its typed query instead of a label. For example, with start
     * resolved to A and destination only typed as B, the result is start null with query B and
     * destination A with query A. Waypoints keep their order.
     */
    fun swapEndpoints() {
        _uiState.update { state ->
            state.copy(
                start = state.destination,
                startQuery = state.destination?.label ?: state.destinationQuery,
                destination = state.start,
                destinationQuery = state.start?.label ?: state.startQuery,
                searchResults = emptyList(),
                statusMessage = "Depart et destination inverses.",
            )
        }
    }

    /**
     * The checks run in order. Without the multi-waypoint entitlement, the paywall flag is raised.
     * Otherwise, with maxWaypoints 3 and 3 drafts, only the limit message is set. A new draft has
     * no point and must be resolved before calculating.
     */
    fun addWaypoint() {
        _uiState.update { state ->
            when {
                !state.canUseMultiWaypoints -> {
                    state.copy(statusMessage = FeatureAccess.waypointLimitMessage(), showPaywall = true)
                }
                state.waypoints.size >= state.maxWaypoints -> {
                    state.copy(statusMessage = "Nombre maximal d'etapes atteint pour votre plan.")
                }
                else -> state.copy(
                    waypoints = state.waypoints + WaypointDraft(),
                    statusMessage = "Etape ajoutee.",
                )
            }
        }
    }

    /**
     * An invalid index returns the state unchanged, with no message.
     */
    fun removeWaypoint(index: Int) {
        _uiState.update { state ->
            if (index !in state.waypoints.indices) return@update state
            val next = state.waypoints.toMutableList().apply { removeAt(index) }
            state.copy(waypoints = next, statusMessage = "Etape supprimee.", searchResults = emptyList())
        }
    }

    /**
     * Both indices must be valid, so moving the first item with delta -1 does nothing. With 3
     * items, from 0 and delta 2 removes item 0 and reinserts it at index 2, at the end.
     */
    fun moveWaypoint(from: Int, delta: Int) {
        _uiState.update { state ->
            val to = from + delta
            if (from !in state.waypoints.indices || to !in state.waypoints.indices) return@update state
            val next = state.waypoints.toMutableList()
            val item = next.removeAt(from)
            next.add(to, item)
            state.copy(waypoints = next, statusMessage = "Etapes reordonnees.", searchResults = emptyList())
        }
    }

    fun calculateRoute() {
        val state = _uiState.value
        // isLoading is shared with place search, so a calculation request made while a search runs
        // is ignored.
        if (state.isLoading) return

        // Any unresolved waypoint blocks the calculation, so the mapNotNull below never silently
        // drops an entry.
        val missingWaypoint = state.waypoints.any { it.point == null }
        if (missingWaypoint) {
            _uiState.update { it.copy(statusMessage = "Choisissez un point pour chaque etape.") }
            return
        }

        val plan = RoutePlan(
            start = state.start,
            destination = state.destination,
            waypoints = state.waypoints.mapNotNull { it.point },
            activity = state.activity,
            preference = state.preference,
        )
        // Start and destination are nullable in the plan and are checked only after it is built.
        if (plan.start == null || plan.destination == null) {
            _uiState.update { it.copy(statusMessage = "Choisissez un depart et une destination.") }
            return
        }
        // A null successMessage makes calculate report the route's provider instead.
        calculate(plan, successMessage = null, failureMessage = "Calcul impossible maintenant.")
    }

    fun recalculateFromCurrentLocation(location: TrackingLocation?, failureMessage: String) {
        val route = _uiState.value.route
        // The location is checked before the route, so this message appears even when no route
        // exists. A missing route or a running load then returns silently.
        if (location == null) {
            _uiState.update { it.copy(statusMessage = "Position actuelle indisponible pour recalculer.") }
            return
        }
        if (route == null || _uiState.value.isLoading) return

        val currentStart = GeoPointValue(
            latitude = location.latitude,
            longitude = location.longitude,
            label = "Ma position actuelle",
        )
        // Waypoints, activity and preference come from the current route's plan; only the start is
        // replaced.
        val plan = route.plan.copy(start = currentStart)
        calculate(
            plan = plan,
            successMessage = "Itineraire recalcule depuis votre position.",
            failureMessage = failureMessage,
        )
    }

    fun markNavigationStarted() {
        _uiState.update {
            it.copy(statusMessage = "Navigation demarree. L'itineraire actuel reste disponible hors connexion.")
        }
    }

    fun markNavigationFinished() {
        _uiState.update { it.copy(statusMessage = "Navigation terminee.") }
    }

    fun setError(message: String) {
        _uiState.update { it.copy(statusMessage = message) }
    }

    fun dismissPlusPaywall() {
        _uiState.update { it.copy(showPaywall = false) }
    }

    private fun loadCachedRoute() {
        // The cached route is cleared as soon as it is read, so each cached value is restored once
        // at most. With no cached route, only route is set to null and the draft is kept.
        val route = RoutePlannerRepository.cachedRoute()
        RoutePlannerRepository.clearCachedRoute()
        _uiState.update { state ->
            if (route == null) {
                state.copy(route = null)
            } else {
                state.copy(
                    start = route.plan.start,
                    startQuery = route.plan.start?.label.orEmpty(),
                    destination = route.plan.destination,
                    destinationQuery = route.plan.destination?.label.orEmpty(),
                    waypoints = route.plan.waypoints.map {
                        WaypointDraft(query = it.label, point = it)
                    },
                    activity = route.plan.activity,
                    preference = route.plan.preference,
                    route = route,
                    searchResults = emptyList(),
                    statusMessage = "Itineraire pret.",
                    isLoading = false,
                )
            }
        }
    }

    /**
     * A fresh default state is built, but the entitlement fields are carried over so the waypoint
     * limits stay in force after a reset.
     */
    private fun resetPlanner() {
        _uiState.update { previous ->
            RoutePlannerUiState(
                canUseMultiWaypoints = previous.canUseMultiWaypoints,
                maxWaypoints = previous.maxWaypoints,
            )
        }
    }

    private fun search(target: PlannerPointTarget, query: String) {
        // Blank queries and requests made during any load are ignored. searchTarget is stored here
        // so that pickSearchResult later knows which field to fill.
        if (query.isBlank() || _uiState.value.isLoading) return
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, searchTarget = target) }
            runCatching { RoutePlannerRepository.searchPlace(query) }
                .onSuccess { results ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            searchResults = results,
                            statusMessage = if (results.isEmpty()) "Aucun lieu trouve." else null,
                        )
                    }
                }
                .onFailure {
                    _uiState.update {
                        it.copy(isLoading = false, statusMessage = "Recherche de lieu indisponible.")
                    }
                }
        }
    }

    /**
     * The previous route stays in place on failure. failureMessage may be null, which clears the
     * status line.
     */
    private fun calculate(plan: RoutePlan, successMessage: String?, failureMessage: String?) {
        calculationJob?.cancel()
        calculationJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            runCatching { RoutePlannerRepository.calculate(plan) }
                .onSuccess { route ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            route = route,
                            statusMessage = successMessage ?: "Itineraire calcule avec ${route.provider}.",
                        )
                    }
                }
                .onFailure {
                    _uiState.update { it.copy(isLoading = false, statusMessage = failureMessage) }
                }
        }
    }

    /**
     * create ignores modelClass and always builds this ViewModel, hence the unchecked cast.
     */
    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return RoutePlannerViewModel(context.applicationContext) as T
        }
    }
}

/**
 * The first entry of each list is the default used by selectActivity. Hiking and Walking share the
 * same list.
 */
fun preferencesFor(activity: NavigationActivity): List<RoutePreference> =
    when (activity) {
        NavigationActivity.MountainBike -> listOf(
            RoutePreference.MoreTrails,
            RoutePreference.Balanced,
            RoutePreference.Rolling,
        )
        NavigationActivity.RoadBike ->
            listOf(RoutePreference.QuietRoads, RoutePreference.Direct, RoutePreference.Cycleways)
        NavigationActivity.Gravel ->
            listOf(RoutePreference.Balanced, RoutePreference.MoreTrails, RoutePreference.Rolling)
        NavigationActivity.LeisureBike ->
            listOf(RoutePreference.Cycleways, RoutePreference.Balanced, RoutePreference.Direct)
        NavigationActivity.Hiking, NavigationActivity.Walking ->
            listOf(RoutePreference.MoreTrails, RoutePreference.Balanced, RoutePreference.Direct)
        NavigationActivity.Running -> listOf(RoutePreference.Direct, RoutePreference.Balanced)
        NavigationActivity.Trail -> listOf(RoutePreference.MoreTrails, RoutePreference.Balanced)
    }

fun defaultPreference(activity: NavigationActivity): RoutePreference =
    preferencesFor(activity).first()

fun navigationMetrics(
    route: PlannedRoute,
    location: TrackingLocation,
    traveledMeters: Double,
    elapsedMillis: Long,
): NavigationMetrics {
    // A null projection, from geometry with fewer than 2 points, falls back to the distance
    // travelled, capped at the route length.
    val projection = projectOnRoute(route.geometry, location.latitude, location.longitude)
    val progress = projection?.distanceFromStart
        ?: traveledMeters.coerceAtMost(route.distanceMeters)
    // Remaining is clamped at zero, so progress beyond the route length never yields a negative
    // value.
    val remaining = (route.distanceMeters - progress).coerceAtLeast(0.0)
    // Metres per second are converted to km/h. For example, 9000 m over 1,800,000 ms is 5 m/s,
    // which gives 18 km/h.
    val averageSpeed = if (elapsedMillis > 0) {
        traveledMeters / (elapsedMillis / 1000.0) * 3.6
    } else {
        null
    }
    // In m/s, with duration floored at 1 s to avoid dividing by zero.
    val routeSpeed = route.distanceMeters / route.durationSeconds.coerceAtLeast(1.0)
    // Use the measured average speed only once it is meaningful (above 2 km/h).
    val etaSpeed = averageSpeed
        ?.takeIf { it > 2.0 }
        ?.div(3.6)
        ?: routeSpeed
    // Arguments in order: remaining metres, progress metres, distance off route, ETA seconds
    // (remaining divided by a speed floored at 0.8 m/s; for example 6000 m at 5 m/s gives 1200 s),
    // null, average km/h, and the progress fraction, which is 0 for a zero-length route.
    return NavigationMetrics(
        remaining,
        progress,
        projection?.distanceToRoute,
        remaining / etaSpeed.coerceAtLeast(0.8),
        null,
        averageSpeed,
        if (route.distanceMeters > 0.0) {
            progress / route.distanceMeters
        } else {
            0.0
        },
    )
}

/**
 * An out-of-range index returns the same list; otherwise a copy is returned with that single
 * element transformed.
 */
internal fun <T> List<T>.updateAt(index: Int, transform: (T) -> T): List<T> {
    if (index !in indices) return this
    return toMutableList().also { it[index] = transform(it[index]) }
}

/**
 * For each segment, the law of cosines gives the distance along it, p = (ds² + L² − de²) / (2L),
 * clamped to [0, L], and the offset sqrt(ds² − p²). For example, L=100, ds=60 and de=80 give p=36
 * and an offset of 48. The segment with the smallest offset wins, and on a tie the earlier one is
 * kept. The result is the cumulative length before that segment plus p.
 */
private fun projectOnRoute(points: List<GeoPointValue>, lat: Double, lon: Double): Projection? {
    if (points.size < 2) return null
    var bestDistance = Double.MAX_VALUE
    var bestProgress = 0.0
    var cumulative = 0.0
    points.zipWithNext().forEach { (start, end) ->
        val segmentLength = distanceMeters(start.latitude, start.longitude, end.latitude, end.longitude)
        val startDistance = distanceMeters(start.latitude, start.longitude, lat, lon)
        val endDistance = distanceMeters(lat, lon, end.latitude, end.longitude)
        val progress = ((startDistance * startDistance) + (segmentLength * segmentLength) - (endDistance * endDistance)) /
            (2 * segmentLength.coerceAtLeast(1.0))
        val clampedProgress = progress.coerceIn(0.0, segmentLength)
        val orthogonal = sqrt(max(0.0, (startDistance * startDistance) - (clampedProgress * clampedProgress)))
        if (orthogonal < bestDistance) {
            bestDistance = orthogonal
            bestProgress = cumulative + clampedProgress
        }
        cumulative += segmentLength
    }
    return Projection(bestProgress, bestDistance)
}

/**
 * Haversine great-circle distance on a sphere with a mean radius of 6,371,000 m. One degree of
 * latitude comes out at about 111,195 m.
 */
private fun distanceMeters(startLat: Double, startLon: Double, endLat: Double, endLon: Double): Double {
    val earthRadius = 6_371_000.0
    val latitudeDelta = Math.toRadians(endLat - startLat)
    val longitudeDelta = Math.toRadians(endLon - startLon)
    val a = sin(latitudeDelta / 2).pow(2) +
        cos(Math.toRadians(startLat)) * cos(Math.toRadians(endLat)) *
        sin(longitudeDelta / 2).pow(2)
    return earthRadius * 2 * atan2(sqrt(a), sqrt(1 - a))
}
