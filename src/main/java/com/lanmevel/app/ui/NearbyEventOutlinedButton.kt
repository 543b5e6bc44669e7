/*
 * Renders an outlined button for one event that passes that same event to the dismiss callback
 * when clicked.
 */
package com.lanmevel.app.ui

import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import com.lanmevel.app.domain.model.Event

private class NearbyEventOutlinedButton(
    private val onDismiss: (Event) -> Unit,
    private val event: Event
) {
    @Composable
    operator fun invoke() {
        OutlinedButton(
            onClick = { onDismiss(event) }
        ) {}
    }
}
