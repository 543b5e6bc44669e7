/*
 * Holds a labelled latitude/longitude point plus an approximate flag; as a data class it compares
 * by value.
 */
package com.lanmevel.app.ui.screens

internal data class ExplorationZone(
    val latitude: Double,
    val longitude: Double,
    val label: String,
    val approximate: Boolean,
)
