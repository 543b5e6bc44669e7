package com.lanmevel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanmevel.app.domain.model.TrackingSessionSnapshot
import com.lanmevel.app.ui.components.ActivityShareData
import com.lanmevel.app.ui.components.DynamicMapOrientationMode
import com.lanmevel.app.ui.planner.RoutePlannerUiState
import com.lanmevel.app.ui.planner.RoutePlannerViewModel

// Small helpers that read and write the planner screen's Compose state, and the handlers for the
// location permission result and the recalculation from the current position.
private fun readUiState(uiState: State<RoutePlannerUiState>) =
    uiState.value

private fun readSession(session: State<TrackingSessionSnapshot>) =
    session.value

private fun readHasPermission(hasPermission: MutableState<Boolean>) =
    hasPermission.value

private fun writeHasPermission(hasPermission: MutableState<Boolean>, value: Boolean) {
    hasPermission.value = value
}

private fun readCenterRequest(centerRequest: MutableIntState) =
    centerRequest.intValue

private fun writeCenterRequest(centerRequest: MutableIntState, value: Int) {
    centerRequest.intValue = value
}

private fun readOrientationMode(orientationMode: MutableState<DynamicMapOrientationMode>) =
    orientationMode.value

private fun writeOrientationMode(
    orientationMode: MutableState<DynamicMapOrientationMode>,
    mode: DynamicMapOrientationMode
) {
    orientationMode.value = mode
}

private fun readConfirmFinish(confirmFinish: MutableState<Boolean>) =
    confirmFinish.value

private fun writeConfirmFinish(confirmFinish: MutableState<Boolean>, value: Boolean) {
    confirmFinish.value = value
}

private fun readShowReportDialog(showReportDialog: MutableState<Boolean>) =
    showReportDialog.value

private fun writeShowReportDialog(showReportDialog: MutableState<Boolean>, value: Boolean) {
    showReportDialog.value = value
}

private fun readShareData(shareData: MutableState<ActivityShareData?>) =
    shareData.value

private fun writeShareData(shareData: MutableState<ActivityShareData?>, data: ActivityShareData?) {
    shareData.value = data
}

/**
 * Sets the stored permission flag from a fresh check through the context, so the flag matches what
 * the system reports after the request.
 */
private fun onPermissionResult(
    context: Context,
    viewModel: RoutePlannerViewModel,
    hasPermission: MutableState<Boolean>,
    it: Map<String, Boolean>
) {
    writeHasPermission(hasPermission, hasLocationPermission(context))
    // The flag is written first, so useCurrentLocation is never called while location permission
    // is missing.
    if (readHasPermission(hasPermission)) viewModel.useCurrentLocation(currentGeoPoint(context))
}

private fun onRecalculateFromCurrentLocation(
    viewModel: RoutePlannerViewModel,
    session: State<TrackingSessionSnapshot>
) {
    // Uses the last location held in the session snapshot at call time rather than a new fix; the
    // French text is the message handed to the view model with this recalculation.
    viewModel.recalculateFromCurrentLocation(
        readSession(session).lastLocation,
        "Recalcul impossible maintenant."
    )
}
