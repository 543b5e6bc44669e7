/*
 * Eight activity kinds, each paired with a display label written in French.
 */
package com.lanmevel.app.domain.model

enum class NavigationActivity(val label: String) {
    MountainBike("VTT"),
    RoadBike("Velo de route"),
    Gravel("Gravel"),
    LeisureBike("Velo"),
    Hiking("Randonnee"),
    Walking("Marche"),
    Running("Course"),
    Trail("Trail"),
}
