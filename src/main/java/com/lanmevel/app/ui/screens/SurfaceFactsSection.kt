/*
 * Renders a surface summary row, a fixed track-type placeholder and a muted note.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.ui.theme.CheminMuted

@Composable
internal fun ColumnScope.SurfaceFacts(route: Route) {
    FactRow("Surface", surfaceSummary(route))
    // This row always shows fixed text, whatever the route contains.
    FactRow("Type de voie", "Information insuffisante")
    Text("Aucun pourcentage n'est affiche sans donnee structuree fiable.", color = CheminMuted, fontSize = 12.sp)
}
