/*
 * Gathers the status colors used across the interface; success reuses the theme green, and the
 * others are fixed ARGB values.
 */
package com.lanmevel.app.ui.components

import androidx.compose.ui.graphics.Color
import com.lanmevel.app.ui.theme.CheminGreen

object CheminColors {
    val success = CheminGreen
    val warning = Color(0xFFFFD166)
    val danger = Color(0xFFE4572E)
    val info = Color(0xFF7CC7FF)
    val offline = Color(0xFFB8C0B3)
    val disabled = Color(0xFF66705F)
}
