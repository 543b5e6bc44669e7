/*
 * Renders incident and field-activity rows from a terrain reliability that may be null; two rows
 * always show fixed text.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.lanmevel.app.domain.model.TerrainReliability

@Composable
internal fun ColumnScope.IncidentFacts(terrain: TerrainReliability?) {
    FactRow("Incidents actifs", incidentLongLabel(terrain))
    FactRow("Missions eclaireur", "Information non disponible sur cette fiche")
    // A null terrain and a null count both give the insufficient-information text. For example, 3
    // becomes "3 contribution(s) recente(s)".
    FactRow("Passages recents", terrain?.recentMembersCount?.let { "$it contribution(s) recente(s)" } ?: "Information insuffisante")
    FactRow("Photos geolocalisees", "Non implementees - emplacement prepare")
}
