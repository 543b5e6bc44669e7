/*
 * Builds the activity filter choices for a route list: a catch-all "Tous" entry plus one entry per
 * activity that occurs in the given routes.
 */
package com.lanmevel.app.ui.routes

import com.lanmevel.app.domain.model.ActivityType
import com.lanmevel.app.domain.model.Route

sealed class ActivityFilter(val label: String) {
    data object All : ActivityFilter("Tous")

    data class Specific(
        val activity: ActivityType,
        val display: String
    ) : ActivityFilter(display)

    companion object {
        fun defaultsFor(routes: List<Route>): List<ActivityFilter> {
            val canonicalOrder = listOf(
                ActivityType.Vtt,
                ActivityType.Gravel,
                ActivityType.Hiking,
                ActivityType.Walking,
                ActivityType.Running,
                ActivityType.Trail,
                ActivityType.Bikepacking,
                ActivityType.Other
            )
            val presentActivities = routes.flatMap { it.activities }.toSet()
            // With no routes this returns only All; activities missing from canonicalOrder get no
            // entry, and order follows canonicalOrder rather than the routes.
            return listOf(All) + canonicalOrder
                .filter { it in presentActivities }
                .map { activity ->
                    Specific(activity = activity, display = activity.toCatalogLabel())
                }
        }
    }
}
