/*
 * Shows the card for one selected map point inside a lazy list item. It reads the current values
 * of the shared selection states and passes them, with three click handlers, to
 * SelectedMapRouteCard. The open and start handlers log the point's route id and title, then pass
 * that id to the caller's callbacks. The close handler hands all five selection states to
 * closeSelectedPoint.
 */
package com.lanmevel.app.ui.screens

import android.util.Log
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanmevel.app.domain.model.GpxTrack
import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.domain.model.RouteMapPoint

@Composable
internal fun LazyItemScope.PointItemContent(
	point: RouteMapPoint,
	onRouteSelected: (String) -> Unit,
	onStartRoute: (String) -> Unit,
	selectedPointState: MutableState<RouteMapPoint?>,
	selectedRouteState: MutableState<Route?>,
	selectedTrackState: MutableState<GpxTrack?>,
	selectedLoadingState: MutableState<Boolean>,
	selectedMessageState: MutableState<String?>
) {
	// Reading each state's value here makes this composable recompose whenever one of them
	// changes.
	val selectedRoute = selectedRouteState.value
	val loading = selectedLoadingState.value
	val message = selectedMessageState.value
	// Keying remember on the point and the callback keeps the same lambda instance across
	// recompositions until either of them changes.
	val onRouteClick = remember(
		point,
		onRouteSelected
	) {
		{
			Log.d(
				"CheminRouteFlow",
				"OPEN_ROUTE routeId=" + point.routeId + " title=" + point.title
			)
			onRouteSelected(point.routeId)
		}
	}
	val onStartClick = remember(
		point,
		onStartRoute
	) {
		{
			Log.d(
				"CheminRouteFlow",
				"START_ROUTE routeId=" + point.routeId + " title=" + point.title
			)
			onStartRoute(point.routeId)
		}
	}
	// The keys are the state holders themselves, not their values, so this lambda is kept while
	// the selection values change.
	val onClose = remember(
		selectedPointState,
		selectedRouteState,
		selectedTrackState,
		selectedLoadingState,
		selectedMessageState
	) {
		{
			closeSelectedPoint(
				selectedPointState,
				selectedRouteState,
				selectedTrackState,
				selectedLoadingState,
				selectedMessageState
			)
		}
	}
	SelectedMapRouteCard(
		point = point,
		selectedRoute = selectedRoute,
		loading = loading,
		message = message,
		onRouteClick = onRouteClick,
		onStartClick = onStartClick,
		onClose = onClose
	)
}
