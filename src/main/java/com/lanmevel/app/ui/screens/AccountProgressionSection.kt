/*
 * Renders the progression part of the account screen from a ProgressionDashboard. A first card
 * shows the level, lifetime totals, week and month lines and the pending uploads. Goals,
 * achievements and the most recent activities follow, each in its own card. The goals and
 * achievements cards appear only when they have items, while the history card always shows.
 * Private helpers format distances and counts with the French locale, so decimals use a comma.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmevel.app.data.progression.ProgressionDashboard
import com.lanmevel.app.data.remote.StatsAggregateDto
import com.lanmevel.app.ui.components.CheminLoadingState
import com.lanmevel.app.ui.components.CheminMetricTile
import com.lanmevel.app.ui.components.CheminSectionTitle
import com.lanmevel.app.ui.components.CheminSurfaceCard
import com.lanmevel.app.ui.theme.CheminGreen
import com.lanmevel.app.ui.theme.CheminMuted
import java.util.Locale

/**
 * A null dashboard shows only the loading state, and none of the cards are drawn.
 */
@Composable
internal fun AccountProgressionSection(dashboard: ProgressionDashboard?, pendingCompletions: Int) {
    if (dashboard == null) {
        CheminLoadingState("Chargement de la progression...")
        return
    }
    val progression = dashboard.progression
    CheminSurfaceCard {
        // The "(donnees locales)" suffix is added to the subtitle only when the dashboard is not
        // server backed.
        CheminSectionTitle(
            "Progression",
            "${progression.level.label} - ${progression.xp} XP" +
                if (dashboard.isServerBacked) "" else " (donnees locales)",
        )
        LinearProgressIndicator(progress = { progression.level.progress.toFloat() }, modifier = Modifier.fillMaxWidth(), color = CheminGreen)
        Text("Prochain niveau a ${progression.level.xpNextLevel} XP", color = CheminMuted, fontSize = 12.sp)
        // The three tiles use the lifetime aggregate. The week and month lines below use the same
        // km formatting through periodLine.
        val totals = dashboard.stats.periods.lifetime
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CheminMetricTile("Distance", km(totals.distanceMeters), Modifier.weight(1f))
            CheminMetricTile("Sorties", totals.activitiesCount.toString(), Modifier.weight(1f))
            // Elevation is truncated, not rounded, so 152.9 m shows as 152 m.
            CheminMetricTile("Denivele", "${totals.elevationGainMeters.toInt()} m", Modifier.weight(1f))
        }
        Text("Cette semaine : ${periodLine(dashboard.stats.periods.week)}", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
        Text("Ce mois-ci : ${periodLine(dashboard.stats.periods.month)}", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
        Text("Semaines actives d'affilee : ${progression.streaks.activeWeeksCurrent}", color = CheminMuted, fontSize = 13.sp)
        // The two pending counts are not added together; the larger one is shown. For example, 2
        // from the dashboard and 3 passed in gives "3 sortie(s)". Zero hides the line.
        val pending = maxOf(dashboard.localPendingCount, pendingCompletions)
        if (pending > 0) Text("$pending sortie(s) en attente d'envoi", color = CheminMuted, fontSize = 13.sp)
    }

    if (dashboard.goals.items.isNotEmpty()) {
        CheminSurfaceCard {
            CheminSectionTitle("Objectifs")
            dashboard.goals.items.forEach { goal ->
                val period = when (goal.period) { "week" -> "Semaine"; "month" -> "Mois"; "year" -> "Annee"; else -> goal.period }
                val unit = when (goal.metric) { "distance_km" -> "km"; "activities" -> "sorties"; "elevation_m" -> "m D+"; "duration_min" -> "min"; else -> goal.metric }
                Text(
                    "$period : ${number(goal.current)} / ${number(goal.target)} $unit" + if (goal.achieved) " - atteint" else "",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp,
                )
                LinearProgressIndicator(progress = { goal.progress.toFloat() }, modifier = Modifier.fillMaxWidth(), color = CheminGreen)
            }
        }
    }

    val achievements = dashboard.achievements
    // The card appears only when there are badges or challenges. Earned victories are listed only
    // when one of those two lists is non-empty.
    if (achievements.badges.isNotEmpty() || achievements.challenges.isNotEmpty()) {
        CheminSurfaceCard {
            CheminSectionTitle("Succes")
            // Earned badge labels come first, then earned victory labels.
            val earned = achievements.badges.filter { it.earned }.map { it.label } + achievements.victories.filter { it.earned }.map { it.label }
            // joinToString separates labels with ", ". An empty list joins to a blank string,
            // which ifBlank replaces with the "aucun" text.
            Text(
                "Badges : " + earned.joinToString().ifBlank { "aucun pour l'instant" },
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
            )
            achievements.challenges.forEach { challenge ->
                Text(
                    "${challenge.label} : ${number(challenge.current)} / ${number(challenge.target)}" + if (challenge.achieved) " - reussi" else "",
                    color = CheminMuted,
                    fontSize = 13.sp,
                )
            }
        }
    }

    CheminSurfaceCard {
        CheminSectionTitle("Historique")
        val items = dashboard.activities.items
        // The empty message and the list below are both evaluated, but only one can produce
        // output.
        if (items.isEmpty()) Text("Aucune sortie pour l'instant.", color = CheminMuted, fontSize = 13.sp)
        // At most the first 10 items are shown, in the order received. startedAt is cut to its
        // first 10 characters, listOfNotNull drops a missing date, and a missing title becomes
        // "Sortie".
        items.take(10).forEach { activity ->
            Text(
                listOfNotNull(activity.startedAt?.take(10), activity.routeTitle ?: "Sortie", km(activity.distanceMeters)).joinToString(" - "),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Formats one period as distance and count, for example "3,5 km, 2 sortie(s)".
 */
private fun periodLine(period: StatsAggregateDto): String = "${km(period.distanceMeters)}, ${period.activitiesCount} sortie(s)"

/**
 * Divides by 1000 and keeps one decimal with a French comma, so 12345 m gives "12,3 km".
 */
private fun km(meters: Double): String = String.format(Locale.FRANCE, "%.1f km", meters / 1000.0)

/**
 * Whole values print without decimals, so 5.0 gives "5". Other values get one decimal, so 3.14
 * gives "3,1".
 */
private fun number(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else String.format(Locale.FRANCE, "%.1f", value)
