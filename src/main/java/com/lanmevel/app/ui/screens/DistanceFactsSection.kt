/*
 * Renders distance, difficulty, activities and duration facts as labelled rows in a column, using
 * French fallback text when a value is missing or blank.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.lanmevel.app.domain.model.Route

@Composable
internal fun ColumnScope.DistanceFacts(route: Route) {
    // A null distance shows the fallback text; otherwise the formatted value gets a " km" suffix.
    val distance = route.distanceKm?.let { "${formatDistanceKm(it)} km" } ?: "Information non disponible"
    FactRow("Distance", distance)
    FactRow("Difficulte", route.difficulty ?: "Difficulte non evaluee")
    FactRow("Activites", route.activities.joinToLabel().ifBlank { "Information non disponible" })
    // Each label and value pair from durationRows becomes its own row.
    durationRows(route).forEach { (label, value) ->
        FactRow(label, value)
    }
}
