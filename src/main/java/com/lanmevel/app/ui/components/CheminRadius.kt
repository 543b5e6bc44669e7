/*
 * Corner radii for cards, panels, buttons and chips, each 8 dp.
 */
package com.lanmevel.app.ui.components

import androidx.compose.ui.unit.dp

object CheminRadius {
    val card = 8.dp
    val panel = 8.dp
    val button = 8.dp
    val chip = 8.dp
}
