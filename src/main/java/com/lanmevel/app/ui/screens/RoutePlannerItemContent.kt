/*
 * Draws the route planner form inside one lazy-list item by reading the current
 * RoutePlannerUiState and passing its fields to PlannerForm. User actions from the form go back to
 * RoutePlannerViewModel as callbacks. Most of these are plain method references, and some are
 * wrapped so that focus is cleared after the view model call. The current-location action depends
 * on the shared hasPermission state: without permission it launches the location permission
 * request through the supplied launcher, and with permission it passes the device position to the
 * view model. Each callback is held in remember, so its identity stays the same across
 * recompositions while its keys are unchanged.
 */
package com.lanmevel.app.ui.screens

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import com.lanmevel.app.domain.model.GeoPointValue
import com.lanmevel.app.ui.planner.PlannerPointTarget
import com.lanmevel.app.ui.planner.RoutePlannerUiState
import com.lanmevel.app.ui.planner.RoutePlannerViewModel

/**
 * Lazy list item that shows the planner form bound to the view model state.
 */
internal class RoutePlannerItemContent(
    private val viewModel: RoutePlannerViewModel,
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val focusManager: FocusManager,
    private val uiState: State<RoutePlannerUiState>,
    private val hasPermission: MutableState<Boolean>,
) {
    /**
     * Called from a lazy list item's content; the LazyItemScope receiver arrives as the item
     * parameter.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Reading .value here ties this composable to the state, so each new RoutePlannerUiState
        // causes a recomposition that passes the fresh fields below to the form.
        val state = uiState.value
        // For start, destination and waypoint, the auto and manual search callbacks point to the
        // same view model method, so either one runs the identical search.
        PlannerForm(
            start = state.start,
            startQuery = state.startQuery,
            destination = state.destination,
            destinationQuery = state.destinationQuery,
            waypoints = state.waypoints,
            searchTarget = state.searchTarget,
            mapPickerTarget = state.mapPickerTarget,
            canUseMultiWaypoints = state.canUseMultiWaypoints,
            maxWaypoints = state.maxWaypoints,
            activity = state.activity,
            preference = state.preference,
            searchResults = state.searchResults,
            isLoading = state.isLoading,
            onStartQueryChanged = remember(viewModel) { viewModel::onStartQueryChanged },
            onStartAutoSearch = remember(viewModel) { viewModel::searchStart },
            onStartManualSearch = remember(viewModel) { viewModel::searchStart },
            onDestinationQueryChanged = remember(viewModel) { viewModel::onDestinationQueryChanged },
            onDestinationAutoSearch = remember(viewModel) { viewModel::searchDestination },
            onUseCurrentLocation = remember(launcher, viewModel, context, focusManager) {
                {
                    // Ask for location access first; once granted, use the device position.
                    if (!hasPermission.value) {
                        // hasPermission is read through .value when the user taps, not when the
                        // lambda is built, so it needs no remember key. This branch only starts
                        // the permission request and does not call the view model.
                        launcher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                            ),
                        )
                    } else {
                        // currentGeoPoint is called at tap time, so the position given to the view
                        // model is the one read when the user taps, not one from the last
                        // recomposition.
                        viewModel.useCurrentLocation(currentGeoPoint(context))
                        focusManager.clearFocus()
                    }
                }
            },
            onDestinationManualSearch = remember(viewModel) { viewModel::searchDestination },
            onWaypointQueryChanged = remember(viewModel) { viewModel::onWaypointQueryChanged },
            onWaypointAutoSearch = remember(viewModel) { viewModel::searchWaypoint },
            onPickResult = remember(viewModel, focusManager) {
                { result: GeoPointValue ->
                    viewModel.pickSearchResult(result)
                    // Focus is cleared only after the view model has received the picked result,
                    // so the query field loses focus once its point is set.
                    focusManager.clearFocus()
                }
            },
            onWaypointManualSearch = remember(viewModel) { viewModel::searchWaypoint },
            onUseMapPoint = remember(viewModel, focusManager) {
                { target: PlannerPointTarget, point: GeoPointValue ->
                    viewModel.useMapPoint(target, point)
                    focusManager.clearFocus()
                }
            },
            onEditPointWithMap = remember(viewModel) { viewModel::openMapPicker },
            onSwapEndpoints = remember(viewModel, focusManager) {
                {
                    viewModel.swapEndpoints()
                    focusManager.clearFocus()
                }
            },
            onRemoveWaypoint = remember(viewModel) { viewModel::removeWaypoint },
            onActivitySelected = remember(viewModel) { viewModel::selectActivity },
            onPreferenceSelected = remember(viewModel) { viewModel::selectPreference },
            onCalculateRoute = remember(viewModel) { viewModel::calculateRoute },
        )
    }
}
