package com.lanmevel.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val CheminDark = Color(0xFF0F1A14)
val CheminGreen = Color(0xFF4CC96B)
val CheminMuted = Color(0xFFA7B3A0)
val CheminSurface = Color(0xFF1A2820)
val CheminSurfaceSoft = Color(0xFF24352B)
val CheminLime = Color(0xFFC6F16D)

val cheminDark = CheminDark
val cheminGreen = CheminGreen
val cheminMuted = CheminMuted
val cheminSurface = CheminSurface

private val CheminColorScheme = darkColorScheme(
    primary = CheminGreen,
    onPrimary = CheminDark,
    secondary = CheminLime,
    onSecondary = CheminDark,
    background = CheminDark,
    onBackground = Color.White,
    surface = CheminSurface,
    onSurface = Color.White,
    surfaceVariant = CheminSurfaceSoft,
    onSurfaceVariant = CheminMuted,
)

@Composable
fun LanmeVelTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = CheminColorScheme, content = content)
}
