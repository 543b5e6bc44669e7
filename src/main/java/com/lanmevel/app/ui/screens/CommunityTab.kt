/*
 * Enumerates three community tabs, each carrying a fixed uppercase label string.
 */
package com.lanmevel.app.ui.screens

internal enum class CommunityTab(val label: String) {
    Nearby("AUTOUR"),
    MyRoutes("PARCOURS"),
    Activity("ACTIVITE"),
}
