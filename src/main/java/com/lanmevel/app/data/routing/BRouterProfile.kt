package com.lanmevel.app.data.routing

/**
 * The BRouter profiles the planner asks for, with their display labels.
 */
internal enum class BRouterProfile(val label: String, val id: String) {
    FastBike("BRouter velo route rapide", "fastbike"),
    Trekking("BRouter trekking / chemins equilibres", "trekking"),
    Gravel("BRouter gravel", "gravel"),
    MountainBike("BRouter VTT", "mtb"),
    HikingMountain("BRouter randonnee montagne", "hiking-mountain"),
    Shortest("BRouter plus direct", "shortest")
}
