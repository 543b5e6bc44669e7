/*
 * Shows a dialog that previews an activity share image and lets the user pick a style, a format,
 * whether to draw the map and whether to mask the ends. Each option is held in remembered Compose
 * state, and every change re-renders the bitmap through ActivityShareCardRenderer.render. The same
 * bitmap is then either written to a cache PNG and handed to share, or passed to saveToGallery.
 * The file also holds two French-formatted helpers for distance and duration text.
 */
package com.lanmevel.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmevel.app.ui.theme.cheminDark
import com.lanmevel.app.ui.theme.cheminGreen
import com.lanmevel.app.ui.theme.cheminMuted
import com.lanmevel.app.ui.theme.cheminSurface
import java.util.Locale

@Composable
fun ActivityShareDialog(
    data: ActivityShareData,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    var style by remember { mutableStateOf(ActivityShareStyle.MAP) }
    var format by remember { mutableStateOf(ActivityShareFormat.SQUARE) }
    // The map defaults to on only when there are at least two points, and its checkbox is disabled
    // below that, so a one-point activity stays without a map.
    var includeMap by remember { mutableStateOf(data.points.size >= 2) }
    // Masking defaults to on. Its checkbox is disabled while includeMap is false, but its value is
    // still passed to render.
    var maskEnds by remember { mutableStateOf(true) }
    // Bumped to force a fresh render of the card with the same options.
    var generationKey by remember { mutableIntStateOf(0) }
    // While this is null no status line is shown. The share and save buttons set it.
    var message by remember { mutableStateOf<String?>(null) }

    // Keyed on all five values, so changing any option, or bumping generationKey, runs render
    // again during composition. Otherwise the cached bitmap is reused, and share and save act on
    // exactly the image being previewed.
    val bitmap = remember(style, format, includeMap, maskEnds, generationKey) {
        ActivityShareCardRenderer.render(context, data, style, format, includeMap, maskEnds)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Partager") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Fit with a 380 dp height cap keeps the whole card visible whatever the aspect
                // ratio of the chosen format.
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Apercu partage Chemin Libre",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 380.dp)
                        .background(cheminDark, RoundedCornerShape(8.dp))
                )
                // The when is exhaustive over the enum, so adding a style without giving it a
                // label here fails to compile.
                SegmentedRow(
                    items = ActivityShareStyle.entries.map { item ->
                        val label = when (item) {
                            ActivityShareStyle.MAP -> "CARTE"
                            ActivityShareStyle.STATS -> "STATS"
                            ActivityShareStyle.VICTORY -> "VICTOIRE"
                        }
                        label to item
                    },
                    selected = style,
                    onSelect = { style = it }
                )
                // Formats supply their own label property instead of a local mapping.
                SegmentedRow(
                    items = ActivityShareFormat.entries.map { item -> item.label to item },
                    selected = format,
                    onSelect = { format = it }
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Checkbox(
                        checked = includeMap,
                        onCheckedChange = { includeMap = it },
                        enabled = data.points.size >= 2,
                        colors = CheckboxDefaults.colors(checkedColor = cheminGreen)
                    )
                    Text("Carte / trace", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                    // The trace text and this checkbox share one Row, so both toggles sit on a
                    // single line.
                    Checkbox(
                        checked = maskEnds,
                        onCheckedChange = { maskEnds = it },
                        enabled = includeMap,
                        colors = CheckboxDefaults.colors(checkedColor = cheminGreen)
                    )
                    Text("Masquer debut/fin", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                }
                if (message != null) {
                    // The !! is needed because a delegated local var cannot be smart-cast after
                    // the null check.
                    Text(message!!, color = cheminMuted, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val uri = ActivityShareCardRenderer.writeCachePng(context, bitmap)
                    ActivityShareCardRenderer.share(context, uri, data)
                    message = "Partage ouvert."
                },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = cheminGreen,
                    contentColor = cheminDark
                )
            ) {
                // The icon is decorative, since the "Partager" text follows it.
                Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Partager")
            }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Icon-only button that re-renders with unchanged options by bumping the remember
                // key.
                OutlinedButton(
                    onClick = { generationKey += 1 },
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
                }
                // Saves the bitmap currently shown. The confirmation text is set whatever the call
                // does.
                OutlinedButton(
                    onClick = {
                        ActivityShareCardRenderer.saveToGallery(context, bitmap)
                        message = "Image enregistree."
                    },
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Icon(Icons.Default.Save, contentDescription = null, modifier = Modifier.size(18.dp))
                }
            }
        },
        containerColor = cheminSurface
    )
}

/**
 * Draws one equal-width cell per item and highlights the one whose value equals selected by ==. If
 * no value matches, nothing is highlighted.
 */
@Composable
private fun <T> SegmentedRow(
    items: List<Pair<String, T>>,
    selected: T,
    onSelect: (T) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each Pair is destructured into its display label and the value reported to onSelect.
        items.forEach { (label, value) ->
            val isSelected = value == selected
            Text(
                text = label,
                modifier = Modifier
                    .weight(1f)
                    .background(
                        if (isSelected) cheminGreen else cheminDark,
                        RoundedCornerShape(8.dp)
                    )
                    .clickable { onSelect(value) }
                    .padding(horizontal = 6.dp, vertical = 8.dp),
                color = if (isSelected) cheminDark else cheminGreen,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Values of 1000 m and above become kilometres with two decimals and a French comma, so 1234.0
 * gives "1,23 km". Smaller values are truncated to whole metres, so 999.9 gives "999 m".
 */
internal fun formatDistance(meters: Double): String {
    return if (meters >= 1000) String.format(Locale.FRANCE, "%.2f km", meters / 1000.0) else "${meters.toInt()} m"
}

/**
 * Whole minutes come from integer division, so leftover seconds are dropped. For example,
 * 3,900,000 ms is 65 min, which gives h = 1 and min = 5, shown as "1 h 05". Durations under an
 * hour stay plain, so 1,800,000 ms gives "30 min".
 */
internal fun formatDuration(millis: Long): String {
    val totalMinutes = millis / 60_000
    val h = totalMinutes / 60
    val min = totalMinutes % 60
    return if (h > 0) "$h h ${min.toString().padStart(2, '0')}" else "$totalMinutes min"
}
