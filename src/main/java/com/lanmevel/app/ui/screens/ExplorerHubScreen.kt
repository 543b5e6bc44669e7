/*
 * Builds a scrollable hub of five tappable cards, each forwarding its tap to one of the navigation
 * callbacks passed in, so the caller decides where every card leads. The screen keeps no state
 * except its scroll position. The layout runs top to bottom: a title, one prominent card, a row of
 * two cards sharing the width, then two full-width cards.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Route
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanmevel.app.ui.components.CheminScreenTitle
import com.lanmevel.app.ui.components.CheminSpacing
import com.lanmevel.app.ui.components.QuickActionCard

@Composable
fun ExplorerHubScreen(
    onOpenAround: () -> Unit,
    onOpenRoutes: () -> Unit,
    onOpenMap: () -> Unit,
    onOpenCommunity: () -> Unit,
    onOpenEvents: () -> Unit,
) {
    // Remembered across recompositions, so the scroll offset holds when the parent recomposes this
    // screen.
    val scrollState = rememberScrollState()

    // verticalScroll comes before padding, so the padding scrolls with the content. Navigation bar
    // padding is added inside it, so the last card can scroll clear of the system bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(CheminSpacing.screen)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        CheminScreenTitle(
            title = "EXPLORER",
            subtitle = "Decouvrez les chemins, les parcours et l'activite terrain.",
        )

        // Only this card sets prominent, which sets it apart from the other four.
        QuickActionCard(
            title = "Autour de moi",
            subtitle = "Parcours, terrain et activite proche",
            icon = Icons.Filled.Explore,
            onClick = onOpenAround,
            prominent = true,
        )

        // Both cards take weight 1f, so they split the row width equally after the 10 dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            QuickActionCard(
                title = "Parcours",
                subtitle = "Tous les parcours",
                icon = Icons.Filled.Route,
                onClick = onOpenRoutes,
                modifier = Modifier.weight(1f),
            )
            QuickActionCard(
                title = "Carte",
                subtitle = "Voir les points",
                icon = Icons.Filled.Map,
                onClick = onOpenMap,
                modifier = Modifier.weight(1f),
            )
        }

        // The card order differs from the parameter order: events comes before community here, so
        // match each callback by name.
        QuickActionCard(
            title = "Evenements",
            subtitle = "Sorties VTT, randonnees et rendez-vous proches",
            icon = Icons.Filled.Event,
            onClick = onOpenEvents,
        )

        QuickActionCard(
            title = "Communaute terrain",
            subtitle = "Missions, incidents et chemins verifies",
            icon = Icons.Filled.Groups,
            onClick = onOpenCommunity,
        )
    }
}
