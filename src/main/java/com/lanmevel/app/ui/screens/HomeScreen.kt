/*
 * Builds the app's home screen as one scrolling column: a logo header, a context card that changes
 * with session state, a prominent nearby-exploration card, a labelled two-by-two grid of quick
 * actions and two full-width cards. HomeScreen keeps no state of its own. It takes the session
 * flag, the session title and one callback per destination, and passes them down, so session
 * lookup and navigation happen in the caller. PrimaryContextAction is the only part whose content
 * depends on state. It chooses between resuming a session and exploring.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddRoad
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanmevel.app.R
import com.lanmevel.app.ui.components.CheminSpacing
import com.lanmevel.app.ui.components.CheminSurfaceCard
import com.lanmevel.app.ui.components.PrimaryCheminButton
import com.lanmevel.app.ui.components.QuickActionCard
import com.lanmevel.app.ui.theme.CheminGreen

/**
 * onExplore is wired to two places: the context card's button when no session is active, and the
 * Explorer quick card. Both taps therefore reach the same callback.
 */
@Composable
fun HomeScreen(
    hasActiveSession: Boolean,
    activeSessionTitle: String?,
    onResumeSession: () -> Unit,
    onExplore: () -> Unit,
    onExploreAround: () -> Unit,
    onSurpriseMe: () -> Unit,
    onPlanRoute: () -> Unit,
    onCreateRoute: () -> Unit,
    onOpenCommunity: () -> Unit,
    onOpenProgression: () -> Unit
) {
    // verticalScroll comes before padding, so the screen padding belongs to the scrolled content
    // and scrolls with it. navigationBarsPadding is applied last, adding the system navigation-bar
    // inset so the last card can scroll clear of the bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(CheminSpacing.screen)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        HomeHeader()
        PrimaryContextAction(
            hasActiveSession = hasActiveSession,
            activeSessionTitle = activeSessionTitle,
            onResumeSession = onResumeSession,
            onExplore = onExplore
        )
        // Uses the same Explore icon as the Explorer card below, but calls onExploreAround rather
        // than onExplore.
        QuickActionCard(
            title = "Autour de moi",
            subtitle = "Parcours, terrain et activite proche",
            icon = Icons.Filled.Explore,
            onClick = onExploreAround,
            prominent = true
        )
        Text(
            text = "Actions rapides",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier.padding(top = 2.dp)
        )
        // Both children take weight(1f), so they split the width left after the 10 dp gap equally.
        // A 340 dp row, for example, gives each card 165 dp. Alignment.Top keeps a shorter card
        // pinned to the top if its neighbour grows taller than the shared minHeight.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            QuickActionCard(
                title = "Explorer",
                subtitle = "Parcours et carte",
                icon = Icons.Filled.Explore,
                onClick = onExplore,
                modifier = Modifier.weight(1f),
                minHeight = 92.dp
            )
            QuickActionCard(
                title = "Planifier",
                subtitle = "Itineraire A vers B",
                icon = Icons.Filled.Route,
                onClick = onPlanRoute,
                modifier = Modifier.weight(1f),
                minHeight = 92.dp
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            QuickActionCard(
                title = "Creer",
                subtitle = "Tracer un parcours",
                icon = Icons.Filled.AddRoad,
                onClick = onCreateRoute,
                modifier = Modifier.weight(1f),
                minHeight = 92.dp
            )
            // This card's title differs from its callback's name: "Parcours conseille" triggers
            // onSurpriseMe.
            QuickActionCard(
                title = "Parcours conseille",
                subtitle = "Suggestion adaptee",
                icon = Icons.Filled.Casino,
                onClick = onSurpriseMe,
                modifier = Modifier.weight(1f),
                minHeight = 92.dp
            )
        }
        QuickActionCard(
            title = "Communaute terrain",
            subtitle = "Incidents, missions et chemins verifies",
            icon = Icons.Filled.Groups,
            onClick = onOpenCommunity
        )
        // Reuses the Route icon already shown on the Planifier card.
        QuickActionCard(
            title = "Ma progression",
            subtitle = "Statistiques, badges et objectifs",
            icon = Icons.Filled.Route,
            onClick = onOpenProgression
        )
    }
}

/**
 * Takes no parameters and reads no state, so its content is the same on every composition.
 */
@Composable
private fun HomeHeader() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = R.drawable.logo_chemin_libre),
            contentDescription = "Logo Chemin Libre",
            modifier = Modifier.size(46.dp)
        )
        // weight(1f) gives the two text lines all the width left after the 46 dp logo and the 9 dp
        // gap.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "CHEMIN LIBRE",
                color = CheminGreen,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 24.sp
            )
            Text(
                text = "VTT. Randonnees. Aventures.",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 16.sp
            )
        }
    }
}

/**
 * All three texts and the button's action switch on hasActiveSession. activeSessionTitle is read
 * only when that flag is true.
 */
@Composable
private fun PrimaryContextAction(
    hasActiveSession: Boolean,
    activeSessionTitle: String?,
    onResumeSession: () -> Unit,
    onExplore: () -> Unit
) {
    CheminSurfaceCard(borderAlpha = 0.42f) {
        Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Text(
                text = if (hasActiveSession) "Sortie en cours" else "Pret a partir ?",
                color = CheminGreen,
                fontSize = 13.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 16.sp
            )
            // The condition binds as if (hasActiveSession) (title ?: fallback) else prompt.
            // ifBlank turns an empty or whitespace-only title into null, so a title of null, "" or
            // "  " all show "Reprendre votre sortie".
            Text(
                text = if (hasActiveSession) activeSessionTitle?.ifBlank { null } ?: "Reprendre votre sortie" else "Trouvez un parcours, une mission ou une idee de sortie autour de vous.",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 18.sp
            )
            // The callback is chosen during composition. When hasActiveSession changes,
            // recomposition swaps the button from onExplore to onResumeSession.
            PrimaryCheminButton(
                text = if (hasActiveSession) "Reprendre ma sortie" else "Partir maintenant",
                onClick = if (hasActiveSession) onResumeSession else onExplore,
                minHeight = 46.dp
            )
        }
    }
}
