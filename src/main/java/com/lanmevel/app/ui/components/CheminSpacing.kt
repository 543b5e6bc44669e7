/*
 * Spacing in dp: a scale from 4 to 16, plus screen, card and item gaps.
 */
package com.lanmevel.app.ui.components

import androidx.compose.ui.unit.dp

object CheminSpacing {
    val xs = 4.dp
    val s = 6.dp
    val m = 9.dp
    val l = 12.dp
    val xl = 16.dp
    val screen = 12.dp
    val card = 10.dp
    val item = 8.dp
}
