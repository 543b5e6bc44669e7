/*
 * Builds a route from the current exploration zone to a chosen point, asks RoutePlannerRepository
 * to compute it, and reports progress through routeMessage. Either outcome clears the selection,
 * and only success opens the planner.
 */
package com.lanmevel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanmevel.app.data.remote.ExploreItemDto
import com.lanmevel.app.data.remote.ExploreLocationDto
import com.lanmevel.app.data.routing.RoutePlannerRepository
import com.lanmevel.app.domain.model.GeoPointValue
import com.lanmevel.app.domain.model.RoutePlan
import com.lanmevel.app.domain.model.RoutePreference

internal suspend fun calculateExplorationRoute(
    location: ExploreLocationDto,
    item: ExploreItemDto,
    routeMessage: MutableState<String?>,
    zone: MutableState<ExplorationZone>,
    activity: MutableState<String>,
    context: Context,
    onOpenPlanner: () -> Unit,
    selected: MutableState<ExploreItemDto?>
) {
    routeMessage.value = "Calcul de l itineraire..."
    // location.lat and location.lng must be non-null, or the !! throws here, outside runCatching,
    // and the progress message stays shown.
    val plan = RoutePlan(
        start = GeoPointValue(
            latitude = zone.value.latitude,
            longitude = zone.value.longitude,
            label = zone.value.label
        ),
        destination = GeoPointValue(
            latitude = location.lat!!,
            longitude = location.lng!!,
            label = item.title ?: "Point exploration"
        ),
        activity = activity.value.toNavigationActivity(),
        preference = RoutePreference.Balanced
    )
    runCatching {
        // Init runs on every call, right before calculate, inside the same failure handling.
        RoutePlannerRepository.init(context)
        RoutePlannerRepository.calculate(plan)
    }.onSuccess {
        selected.value = null
        routeMessage.value = "Itineraire pret dans Planifier."
        // The selection is cleared and the message is set before navigating away.
        onOpenPlanner()
    }.onFailure {
        routeMessage.value = "Calcul impossible pour ce point."
        selected.value = null
    }
}
