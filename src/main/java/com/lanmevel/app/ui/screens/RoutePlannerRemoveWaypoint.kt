/*
 * Forwards a waypoint index to the view model's removeWaypoint as a one-argument callback, passing
 * it unchanged.
 */
package com.lanmevel.app.ui.screens

import com.lanmevel.app.ui.planner.RoutePlannerViewModel

internal class RoutePlannerRemoveWaypoint(
    private val viewModel: RoutePlannerViewModel,
) : Function1<Int, Unit> {
    override fun invoke(index: Int) {
        viewModel.removeWaypoint(index)
    }
}
