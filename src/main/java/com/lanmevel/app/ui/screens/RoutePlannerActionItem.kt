/*
 * Renders the planner's header list item: a headline and a subtitle that both switch on whether
 * the current UI state holds a route, followed by a full-width button that calls the supplied loop
 * callback. The state is read through a Compose State, so reading its value during composition
 * makes the item recompose when the planner state changes.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanmevel.app.ui.planner.RoutePlannerUiState
import com.lanmevel.app.ui.theme.cheminDark
import com.lanmevel.app.ui.theme.cheminGreen
import com.lanmevel.app.ui.theme.cheminMuted

/**
 * Planner header item: route status title, subtitle and the loop button.
 * Captured state: [onOpenLoop], [uiState].
 */
internal class RoutePlannerActionItem(
    private val onOpenLoop: () -> Unit,
    private val uiState: State<RoutePlannerUiState>,
) {
    /**
     * Emits the three children directly with no layout wrapper of its own, so how they are
     * arranged depends on the surrounding context.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
                 // A non-null route selects the ready headline, and a null route shows the
                 // planning prompt.
                 Text(
                     text = if (uiState.value.route != null) "ITINERAIRE PRET" else "PLANIFIER UN ITINERAIRE",
                     color = cheminGreen,
                     fontSize = 26.sp,
                     fontWeight = FontWeight.Black,
                 )
                 // The subtitle uses the same null check on route as the title, so the two always
                 // switch together.
                 Text(
                     if (uiState.value.route != null) "Votre trajet est calcule. Vous pouvez demarrer ou modifier les points plus bas." else "A vers B gratuit. Les etapes multiples sont preparees pour Chemin Libre+.",
                     color = cheminMuted,
                 )
                 // The button is shown whether or not a route exists, and a tap only calls
                 // onOpenLoop with no argument.
                 Button(
                     onClick = onOpenLoop,
                     modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                     shape = RoundedCornerShape(8.dp),
                     colors = ButtonDefaults.buttonColors(containerColor = cheminGreen, contentColor = cheminDark),
                 ) {
                     Text("Creer une boucle")
                 }
    }
}
