/*
 * Builds the small muted text for a nearby event: the title, then a place line, then an optional
 * distance line.
 */
package com.lanmevel.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.lanmevel.app.domain.model.Event
import com.lanmevel.app.ui.theme.cheminMuted

private class NearbyEventDescription(
    private val event: Event
) {
    @Composable
    operator fun invoke() {
        Text(
            text = buildString {
                append(event.title)
                append("\n")
                // Uses the meeting point if it is non-blank, else the city, else a fixed
                // placeholder. A blank city is still shown as it is.
                append(event.meetingPointName?.takeIf { it.isNotBlank() } ?: event.city ?: "Lieu a confirmer")
                // With a distance, a third line is "A ", the formatted value and " de toi".
                // Without one, the text stays at two lines.
                event.distanceFromUserKm?.let {
                    append("\nA ")
                    append(formatNearbyDistance(it))
                    append(" de toi")
                }
            },
            color = cheminMuted,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
    }
}
