/*
 * Wraps cancelMapPicker on the held view model as a no-argument callback, forwarding each call.
 */
package com.lanmevel.app.ui.screens

import com.lanmevel.app.ui.planner.RoutePlannerViewModel

internal class RoutePlannerCancelMapPicker(
    private val viewModel: RoutePlannerViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.cancelMapPicker()
    }
}
