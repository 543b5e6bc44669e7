/*
 * Minimum touch-target size and control heights in dp, from 46 to 52.
 */
package com.lanmevel.app.ui.components

import androidx.compose.ui.unit.dp

object CheminTouch {
    val min = 48.dp
    val button = 46.dp
    val field = 46.dp
    val fieldLarge = 52.dp
    val terrainButton = 52.dp
}
