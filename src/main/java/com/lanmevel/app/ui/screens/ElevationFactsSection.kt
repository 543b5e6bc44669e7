/*
 * Renders elevation rows and a muted note for a route.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.ui.theme.CheminMuted

@Composable
internal fun ColumnScope.ElevationFacts(route: Route) {
    // Only the gain comes from the route: 450 becomes "450 m", and null shows the fallback text.
    FactRow("D+", route.elevationGainMeters?.let { "$it m" } ?: "Information non disponible")
    // Descent always shows the fallback text, because no route value feeds it.
    FactRow("D-", "Information non disponible")
    Text("Profil altitude non affiche sans serie d'altitudes exploitable.", color = CheminMuted, fontSize = 12.sp)
}
