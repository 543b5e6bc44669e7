/*
 * Lists the map display modes for navigation, each with a short label and a longer French menu
 * label.
 */
package com.lanmevel.app.ui.components

enum class NavigationMapMode(
    val label: String,
    val menuLabel: String,
) {
    MAP_2D_NORTH(
        label = "2D",
        menuLabel = "2D nord en haut",
    ),
    /**
     * This is the second 2D mode; its labels describe following the walking direction instead of
     * keeping north up.
     */
    MAP_2D_HEADING(
        label = "2D suivi",
        menuLabel = "2D sens de marche",
    ),
    MAP_2_5D(
        label = "2.5D",
        menuLabel = "2.5D navigation",
    ),
    MAP_RELIEF(
        label = "Relief",
        menuLabel = "Relief",
    ),
    MAP_3D_TERRAIN(
        label = "3D",
        menuLabel = "Terrain 3D",
    ),
}
