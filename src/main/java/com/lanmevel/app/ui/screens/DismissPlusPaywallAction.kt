/*
 * Wraps a RoutePlannerViewModel as a no-argument function that dismisses the Plus paywall when
 * called.
 */
package com.lanmevel.app.ui.screens

import com.lanmevel.app.ui.planner.RoutePlannerViewModel

internal class DismissPlusPaywallAction(
    private val viewModel: RoutePlannerViewModel,
) : () -> Unit {
    override fun invoke() { viewModel.dismissPlusPaywall() }
}
