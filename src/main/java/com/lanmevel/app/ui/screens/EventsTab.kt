/*
 * Enumerates five events tabs, each carrying a fixed label string.
 */
package com.lanmevel.app.ui.screens

internal enum class EventsTab(val label: String) {
    List("Liste"),
    Map("Carte"),
    Mine("Mes evenements"),
    Create("Creer"),
    Prefs("Prefs"),
}
