package com.lanmevel.app.data.routing

/**
 * Private to this file, so nothing elsewhere can reference these profiles.
 */
private enum class BRouterProfile(val label: String, val id: String) {
    FastBike("BRouter velo route rapide", "fastbike"),
    Trekking("BRouter trekking / chemins equilibres", "trekking"),
    Gravel("BRouter gravel", "gravel"),
    MountainBike("BRouter VTT", "mtb"),
    HikingMountain("BRouter randonnee montagne", "hiking-mountain"),
    Shortest("BRouter plus direct", "shortest")
}
