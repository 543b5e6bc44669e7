/*
 * Renders the reliability block: status, score, last-check and coverage rows, at most four
 * reasons, a disclaimer, and an extra note for open-data routes. Each value taken from terrain has
 * a fallback, so a null terrain still renders every row.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.domain.model.TerrainReliability
import com.lanmevel.app.ui.theme.CheminMuted

@Composable
internal fun ColumnScope.ReliabilityFacts(terrain: TerrainReliability?, route: Route) {
    FactRow("Etat", terrain?.statusLabel ?: "Information insuffisante")
    // A score of 72 with the label "Bon" gives "72 % - Bon". A missing label drops the suffix, and
    // a missing score shows the fallback.
    FactRow("Score", terrain?.score?.let { "$it %${terrain?.scoreLabel?.let { label -> " - $label" } ?: ""}" } ?: "Information insuffisante")
    FactRow("Derniere verification", terrain?.lastVerifiedLabel ?: "Jamais")
    FactRow("Couverture", terrain?.verifiedCoverage?.let { "$it %" } ?: "Information insuffisante")
    // At most four reasons are shown, and a null list shows none.
    terrain?.reasons.orEmpty().take(4).forEach { reason ->
        Text("- $reason", color = CheminMuted, fontSize = 13.sp)
    }
    Text(terrain?.disclaimer ?: "Les conditions peuvent evoluer rapidement sur le terrain.", color = CheminMuted, fontSize = 12.sp)
    // This depends only on the route origin, whether or not terrain is present.
    if (route.origin.isOpenData()) {
        Text("OpenData non verifie ne signifie pas mauvais terrain : la fiabilite 4P reste separee.", color = CheminMuted, fontSize = 12.sp)
    }
}
