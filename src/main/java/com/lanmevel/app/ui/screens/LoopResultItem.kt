/*
 * Shows the loop result panel and stores the variant the user picks in the shared selection index.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanmevel.app.data.loops.LoopGenerationResult

internal class LoopResultItem(
    private val onOpenPlanner: () -> Unit,
    private val result: MutableState<LoopGenerationResult?>,
    private val selectedIndex: MutableIntState,
) {
    @Composable
    fun Content(item: LazyItemScope) {
        // Created once, since it only writes into the selectedIndex holder.
        val selectVariant = remember { { index: Int -> selectedIndex.intValue = index } }
        // Reading intValue here recomposes the panel when the selection changes; a null result is
        // passed through unchanged.
        LoopResultPanel(result.value, selectedIndex.intValue, selectVariant, onOpenPlanner)
    }

}
