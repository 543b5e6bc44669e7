/*
 * Sends each new start query text to the view model's onStartQueryChanged as a one-argument
 * callback object.
 */
package com.lanmevel.app.ui.screens

import com.lanmevel.app.ui.planner.RoutePlannerViewModel

internal class RoutePlannerStartQueryChanged(
    private val viewModel: RoutePlannerViewModel,
) : Function1<String, Unit> {
    override fun invoke(query: String) {
        viewModel.onStartQueryChanged(query)
    }
}
