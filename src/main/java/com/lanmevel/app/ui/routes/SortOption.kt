/*
 * Enumerates the sort choices, each paired with a French label string.
 */
package com.lanmevel.app.ui.routes

enum class SortOption(val label: String) {
    Relevance("Pertinence"),
    RouteDistanceAsc("Distance parcours ↑"),
    RouteDistanceDesc("Distance parcours ↓"),
    NameAsc("Nom A-Z"),
}
