/*
 * Packs the selection of one map point into a no-argument function object, so it can be passed
 * wherever a () -> Unit is expected. It holds everything selectPoint needs: the route callback, a
 * coroutine scope, five selection states and both repositories. Invoking it forwards them all to
 * selectPoint.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.lanmevel.app.data.repository.GpxTrackRepository
import com.lanmevel.app.data.repository.RouteRepository
import com.lanmevel.app.domain.model.GpxTrack
import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.domain.model.RouteMapPoint
import kotlinx.coroutines.CoroutineScope

internal class SelectPointAction(
	private val point: RouteMapPoint,
	private val onRouteSelected: (String) -> Unit,
	private val scope: CoroutineScope,
	private val selectedPointState: MutableState<RouteMapPoint?>,
	private val selectedRouteState: MutableState<Route?>,
	private val selectedTrackState: MutableState<GpxTrack?>,
	private val selectedMessageState: MutableState<String?>,
	private val selectedLoadingState: MutableState<Boolean>,
	private val routeRepository: RouteRepository,
	private val gpxRepository: GpxTrackRepository
) : () -> Unit {
	override fun invoke() {
		// The point is the first constructor argument but is passed last here, matching the order
		// of selectPoint's parameters.
		selectPoint(
			onRouteSelected,
			scope,
			selectedPointState,
			selectedRouteState,
			selectedTrackState,
			selectedMessageState,
			selectedLoadingState,
			routeRepository,
			gpxRepository,
			point
		)
	}
}
