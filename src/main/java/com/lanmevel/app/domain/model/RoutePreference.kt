/*
 * Route preference choices, each with a French display label passed to its constructor.
 */
package com.lanmevel.app.domain.model

enum class RoutePreference(val label: String) {
    MoreTrails("Plus de chemins"),
    Balanced("Equilibre"),
    Rolling("Plus roulant"),
    QuietRoads("Routes calmes"),
    Direct("Plus direct"),
    Cycleways("Voies cyclables si possible"),
}
