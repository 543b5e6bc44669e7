package com.lanmevel.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The same colours under the lower-case names some files use (another file than Color.kt, so
// their JVM getters do not clash).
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
