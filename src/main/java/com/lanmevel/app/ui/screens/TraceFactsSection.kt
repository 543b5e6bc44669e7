/*
 * Renders a trace availability row and a button that calls onViewTrace, both driven by the same
 * gpx availability check.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.ui.components.SecondaryCheminButton

@Composable
internal fun ColumnScope.TraceFacts(route: Route, onViewTrace: () -> Unit) {
    // A null gpx, a false flag or a null flag all show the unavailable text, and the button below
    // is disabled in the same cases.
    FactRow("Trace", route.gpx?.available.let { if (it == true) "Disponible" else "Information non disponible" })
    SecondaryCheminButton("VOIR LA TRACE", onViewTrace, enabled = route.gpx?.available == true)
}
