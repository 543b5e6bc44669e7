/*
 * Wraps the five selection states in an object that can be passed wherever a no-argument callback
 * is expected, and hands them to clearSelection when called.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.runtime.MutableState

import com.lanmevel.app.domain.model.GpxTrack
import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.domain.model.RouteMapPoint

internal class ClearSelectionCallback(
    private val selectedPoint: MutableState<RouteMapPoint?>,
    private val selectedRoute: MutableState<Route?>,
    private val selectedTrack: MutableState<GpxTrack?>,
    private val selectedLoading: MutableState<Boolean>,
    private val selectedMessage: MutableState<String?>,
) : () -> Unit {
    /**
     * Each call passes the same held state objects by name, so the callback can be invoked any
     * number of times.
     */
    override fun invoke() {
        clearSelection(
            selectedPoint = selectedPoint,
            selectedRoute = selectedRoute,
            selectedTrack = selectedTrack,
            selectedLoading = selectedLoading,
            selectedMessage = selectedMessage,
        )
    }
}
