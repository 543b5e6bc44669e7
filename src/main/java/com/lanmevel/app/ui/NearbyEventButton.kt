/*
 * Wraps one event and an open callback in a filled button that hands that event back when clicked,
 * using the theme's green container and dark content colors.
 */
package com.lanmevel.app.ui

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import com.lanmevel.app.domain.model.Event
import com.lanmevel.app.ui.theme.cheminDark
import com.lanmevel.app.ui.theme.cheminGreen

/**
 * The event is fixed at construction, so showing another event needs a new instance.
 */
private class NearbyEventButton(
    private val onOpen: (Event) -> Unit,
    private val event: Event
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = { onOpen(event) },
            colors = ButtonDefaults.buttonColors(
                containerColor = cheminGreen,
                contentColor = cheminDark
            )
        ) {}
    }
}
