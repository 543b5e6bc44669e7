/*
 * Holds a trail map's framing: an optional center, a zoom level, and padded bounds fitting.
 */
package com.lanmevel.app.ui.components

data class TrailMapViewport(
    val center: TrailMapPoint? = null,
    val zoom: Double = 13.0,
    val fitBounds: Boolean = true,
    val boundsPadding: Int = 80,
)
