/*
 * Adapts the view model's addWaypoint call into a no-argument callback object.
 */
package com.lanmevel.app.ui.screens

import com.lanmevel.app.ui.planner.RoutePlannerViewModel

internal class RoutePlannerAddWaypoint(
    private val viewModel: RoutePlannerViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.addWaypoint()
    }
}
