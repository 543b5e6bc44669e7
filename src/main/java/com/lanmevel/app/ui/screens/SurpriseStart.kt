/*
 * Holds a start point with optional coordinates and a display label.
 */
package com.lanmevel.app.ui.screens

internal data class SurpriseStart(
    val latitude: Double?,
    val longitude: Double?,
    val label: String,
)
