/*
 * Renders one selectable card per loop candidate into a flow row and reports taps by list index.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanmevel.app.data.loops.LoopCandidate

internal class LoopCandidateItems(
    private val candidates: List<LoopCandidate>,
    private val selectedIndex: Int,
    private val onSelect: (Int) -> Unit,
) {
    @Composable
    fun Content(scope: FlowRowScope) {
        candidates.forEachIndexed { index, _ ->
            val label = if (index == 0) "BOUCLE RECOMMANDEE" else "VARIANTE ${index + 1}"
            // Keyed on onSelect and index so each card keeps a stable click lambda across
            // recompositions.
            val selectAction = remember(onSelect, index) { { onSelect(index) } }
            SelectCard(label, selectedIndex == index, onClick = selectAction)
        }
    }

}
