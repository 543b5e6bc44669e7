/*
 * Passes each PlannerPointTarget it receives to the view model's openMapPicker, as a one-argument
 * callback object.
 */
package com.lanmevel.app.ui.screens

import com.lanmevel.app.ui.planner.PlannerPointTarget
import com.lanmevel.app.ui.planner.RoutePlannerViewModel

internal class RoutePlannerOpenMapPicker(
    private val viewModel: RoutePlannerViewModel,
) : Function1<PlannerPointTarget, Unit> {
    override fun invoke(target: PlannerPointTarget) {
        viewModel.openMapPicker(target)
    }
}
