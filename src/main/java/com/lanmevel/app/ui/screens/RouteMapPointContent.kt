/*
 * Draws one map point as a row: a 54dp green place icon, then a text column with the bold title,
 * coordinates, a details line and an origin badge. As a ColumnScope extension, it can only be
 * called from column content.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanmevel.app.domain.model.RouteMapPoint
import com.lanmevel.app.ui.theme.cheminGreen
import com.lanmevel.app.ui.theme.cheminMuted

// Card content for a single map point: place icon beside title, coordinates, details and origin badge.
@Composable
internal fun ColumnScope.RouteMapPointContent(
    point: RouteMapPoint
) {
    // Top alignment keeps the icon level with the title when the text column wraps onto several
    // lines.
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it.
        Box(modifier = Modifier.size(54.dp)) {
            Icon(
                imageVector = Icons.Filled.Place,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                tint = cheminGreen
            )
        }
        // This weight is RowScope's; as the only weighted child, the column takes all the width
        // left after the icon and gap.
        Column(
            modifier = Modifier.weight(0.67f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(point.title, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
            Text(
                "${point.latitude}, ${point.longitude}",
                modifier = Modifier.padding(top = 4.dp),
                color = cheminMuted,
                fontSize = 13.sp
            )
            // listOfNotNull drops null parts: difficulty "Hard" with label "Hiking" shows "Hard -
            // Hiking", and a lone part shows without the dash.
            Text(
                listOfNotNull(point.difficulty, point.activities.joinToLabel()).joinToString(" - "),
                modifier = Modifier.padding(top = 4.dp),
                color = cheminMuted,
                fontSize = 13.sp
            )
            // The badge text depends on both the origin and the source.
            Text(
                point.origin.toBadgeLabel(point.source),
                modifier = Modifier.padding(top = 4.dp),
                color = cheminMuted,
                fontSize = 12.sp
            )
        }
    }
}
