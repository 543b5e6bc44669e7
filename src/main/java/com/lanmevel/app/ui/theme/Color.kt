/*
 * Named colour constants from which the theme's dark Material colour scheme and its lower-case
 * aliases are built.
 */
package com.lanmevel.app.ui.theme

import androidx.compose.ui.graphics.Color

val CheminDark = Color(0xFF0F1A14)
val CheminGreen = Color(0xFF4CC96B)
val CheminMuted = Color(0xFFA7B3A0)
val CheminSurface = Color(0xFF1A2820)
val CheminSurfaceSoft = Color(0xFF24352B)
val CheminLime = Color(0xFFC6F16D)
