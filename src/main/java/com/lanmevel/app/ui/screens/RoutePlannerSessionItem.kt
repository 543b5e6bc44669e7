/*
 * Builds the route preview and navigation list item by giving RoutePreviewAndNavigation one
 * planned route plus the live tracking snapshot, and wiring its callbacks. Start, pause and resume
 * reach LocationTrackingService through intents, and start also tells the view model that
 * navigation has begun. Recentering is requested by bumping a shared counter. Sharing builds an
 * ActivityShareData from the session, falling back to planned values where the session has none.
 */
package com.lanmevel.app.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat

import com.lanmevel.app.domain.model.NavigationMetrics
import com.lanmevel.app.domain.model.PlannedRoute
import com.lanmevel.app.domain.model.TrackingSessionSnapshot
import com.lanmevel.app.tracking.LocationTrackingService
import com.lanmevel.app.tracking.TrackingSessionStore
import com.lanmevel.app.ui.components.ActivityShareData
import com.lanmevel.app.ui.planner.RoutePlannerUiState
import com.lanmevel.app.ui.planner.RoutePlannerViewModel

/**
 * Route preview and navigation item. Captured state: [planned], [sessionMatchesRoute],
 * [metrics], [context], [viewModel], [session], [currentNavigationRouteId], [uiState],
 * [centerRequest]; callbacks [onFinish], [onShare], [onReport].
 */
internal class RoutePlannerSessionItem(
    private val planned: PlannedRoute,
    private val sessionMatchesRoute: Boolean,
    private val metrics: NavigationMetrics?,
    private val context: Context,
    private val viewModel: RoutePlannerViewModel,
    private val session: State<TrackingSessionSnapshot>,
    private val currentNavigationRouteId: String?,
    private val uiState: State<RoutePlannerUiState>,
    private val centerRequest: MutableIntState,
    private val onFinish: () -> Unit,
    private val onShare: (ActivityShareData) -> Unit,
    private val onReport: () -> Unit,
) {
    /**
     * Only session and uiState are read during composition, so only they trigger recomposition.
     * The route, sessionMatchesRoute and metrics are fixed when the instance is built, so showing
     * new values for them takes a new instance.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
                   // Recentering increments centerRequest, so each tap gives the preview a new
                   // value (3 becomes 4) even if nothing else changed. Start uses the route id
                   // with a nav- prefix (id abc gives nav-abc) and the destination label, or
                   // Itineraire when it is null. It launches the service in the foreground before
                   // marking navigation started. When sharing, a session distance of 0 or less
                   // falls back to the planned distance, and a null update time falls back to the
                   // current clock. Stored points are read only when currentNavigationRouteId is
                   // non-null; otherwise the list is empty.
                   RoutePreviewAndNavigation(
                     route = planned,
                     session = session.value,
                     sessionMatchesRoute = sessionMatchesRoute,
                     metrics = metrics,
                     message = uiState.value.statusMessage,
                     centerRequest = centerRequest.intValue,
                     onRecenter = { centerRequest.intValue += 1 },
                     onStartNavigation = {
                         val routeId = "nav-${planned.id}"
                         val destinationLabel = planned.plan.destination?.label ?: "Itineraire"
                         ContextCompat.startForegroundService(
                             context,
                             LocationTrackingService.startIntent(context, routeId, destinationLabel),
                         )
                         viewModel.markNavigationStarted()
                     },
                     onPause = {
                         context.startService(LocationTrackingService.actionIntent(context, LocationTrackingService.ACTION_PAUSE))
                     },
                     onResume = {
                         context.startService(LocationTrackingService.actionIntent(context, LocationTrackingService.ACTION_RESUME))
                     },
                     onFinish = onFinish,
                     onShareFinishedActivity = {
                         onShare(ActivityShareData(
                             title = planned.plan.destination?.label ?: "Itineraire",
                             activity = planned.plan.activity.label,
                             distanceMeters = session.value.distanceMeters.takeIf { it > 0 } ?: planned.distanceMeters,
                             durationMillis = session.value.elapsedMillis,
                             elevationGainMeters = null,
                             dateMillis = session.value.updatedAtMillis ?: System.currentTimeMillis(),
                             points = currentNavigationRouteId?.let { TrackingSessionStore.readLocations(it) } ?: emptyList(),
                         ))
                     },
                     onReport = onReport,
                     onRecalculate = {
                         viewModel.recalculateFromCurrentLocation(
                             location = session.value.lastLocation,
                             failureMessage = "Recalcul impossible sans connexion.",
                         )
                     },
                 )
    }
}
