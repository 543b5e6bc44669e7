/*
 * Draws one row of tracking controls. Its only own state is whether the overflow menu is open;
 * everything else comes in as parameters and leaves through callbacks. The status and orientation
 * mode only pick the labels and which callback a tap runs, so the caller must pass new values
 * after a callback before the labels change. Every menu item closes the menu before it calls its
 * callback. The live-link item is built only when onShareLive is non-null.
 */
package com.lanmevel.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanmevel.app.domain.model.TrackingStatus
import com.lanmevel.app.domain.model.isPaused
import com.lanmevel.app.ui.theme.CheminDark
import com.lanmevel.app.ui.theme.CheminGreen
import com.lanmevel.app.ui.theme.CheminLime
import com.lanmevel.app.ui.theme.CheminSurface

/**
 * Commandes de navigation terrain : signalement, pause/reprise et menu secondaire
 * (orientation, mode de carte, lien live, fin du tracking).
 */
@Composable
fun TerrainNavigationControls(
    status: TrackingStatus,
    orientationMode: DynamicMapOrientationMode,
    onToggleOrientation: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onFinish: () -> Unit,
    onReport: () -> Unit,
    mapMode: NavigationMapMode = NavigationMapMode.MAP_2_5D,
    onMapModeSelected: (NavigationMapMode) -> Unit = {},
    onShareLive: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // menuOpen is remembered at this call site, so it survives recomposition but goes back to
    // false if the composable leaves the tree. Only the overflow button sets it to true; a dismiss
    // or any item tap sets it to false.
    var menuOpen by remember { mutableStateOf(false) }

    // spacedBy(8.dp) puts 8 dp between the three children. The two buttons split by weight the
    // width left after the fixed 46 dp icon button.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A weight of 1.05 against 1 for the pause button gives this button 1.05 / 2.05 of the
        // shared width, about 51 percent. Of 200 dp, it gets about 102 dp.
        Button(
            onClick = onReport,
            modifier = Modifier
                .weight(1.05f)
                .heightIn(min = 46.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = CheminColors.warning, contentColor = CheminDark)
        ) {
            // The description is null because the label next to the icon already names the action.
            Icon(Icons.Default.Warning, contentDescription = null, modifier = Modifier.size(17.dp))
            Spacer(Modifier.width(6.dp))
            // One line with an ellipsis keeps the row height fixed when the weighted width is too
            // narrow for the label.
            Text(
                text = "SIGNALER",
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // The callback is picked from status.isPaused at composition time. A tap runs the callback
        // that fits the status passed in, and the button does not flip until the caller sends a
        // new status.
        Button(
            onClick = if (status.isPaused) onResume else onPause,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 46.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = CheminGreen, contentColor = CheminDark)
        ) {
            // The label and onClick test the same isPaused condition, so they always match. Unlike
            // the report label, this one has no ellipsis, so a label that is too wide is clipped.
            Text(
                text = if (status.isPaused) "REPRENDRE" else "PAUSE",
                fontSize = 13.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1
            )
        }

        // The Box anchors the DropdownMenu to the overflow button, so the menu opens from that
        // button.
        Box(contentAlignment = Alignment.TopStart) {
            // size(46.dp) already fixes the height to match the 46 dp minimum of the two buttons,
            // which keeps the row aligned.
            IconButton(
                onClick = { menuOpen = true },
                modifier = Modifier
                    .size(46.dp)
                    .heightIn(min = 46.dp)
            ) {
                // This icon has a description because it is the button's only content.
                Icon(Icons.Default.MoreVert, contentDescription = "Plus d'actions", tint = Color.White)
            }
            // A tap outside the menu or a back press dismisses it, which only resets menuOpen.
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
                containerColor = CheminSurface
            ) {
                // The label and icon name the mode a tap switches to, not the current one. In
                // NORTH_UP the item offers following the walk; in any other mode it offers keeping
                // north. The actual switch is left to onToggleOrientation.
                DropdownMenuItem(
                    text = {
                        Text(
                            text = if (orientationMode == DynamicMapOrientationMode.NORTH_UP) "Suivre la marche" else "Garder le nord",
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                    },
                    onClick = {
                        menuOpen = false
                        onToggleOrientation()
                    },
                    leadingIcon = {
                        Text(
                            text = if (orientationMode == DynamicMapOrientationMode.NORTH_UP) "↻" else "↑",
                            color = Color.White,
                            fontWeight = FontWeight.Black,
                            fontSize = 20.sp
                        )
                    }
                )
                // There is one item per NavigationMapMode entry, in declaration order, labelled
                // with its menuLabel. The entry equal to mapMode is highlighted. Tapping it
                // still calls onMapModeSelected.
                NavigationMapMode.entries.forEach { mode ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = mode.menuLabel,
                                color = if (mode == mapMode) CheminLime else Color.White,
                                fontWeight = if (mode == mapMode) FontWeight.Bold else FontWeight.Normal
                            )
                        },
                        onClick = {
                            menuOpen = false
                            onMapModeSelected(mode)
                        }
                    )
                }
                // The item is added only when a callback is given, so a null hides it instead of
                // showing a disabled entry.
                onShareLive?.let { share ->
                    DropdownMenuItem(
                        text = { Text("Lien live", color = Color.White) },
                        onClick = {
                            menuOpen = false
                            share()
                        },
                        leadingIcon = {
                            Icon(
                                Icons.Default.Share,
                                contentDescription = null,
                                tint = CheminLime
                            )
                        }
                    )
                }
                // Finish is always the last item and asks for no confirmation here. It closes the
                // menu and calls onFinish at once, with the text and icon in the same light red.
                DropdownMenuItem(
                    text = { Text("Terminer", color = Color(0xFFFFB4B4), fontWeight = FontWeight.Bold) },
                    onClick = {
                        menuOpen = false
                        onFinish()
                    },
                    leadingIcon = {
                        Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null, tint = Color(0xFFFFB4B4))
                    }
                )
            }
        }
    }
}
