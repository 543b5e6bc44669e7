/*
 * A map coordinate with an optional title and id, using a Route marker by default.
 */
package com.lanmevel.app.ui.components

data class TrailMapPoint(
    val latitude: Double,
    val longitude: Double,
    val title: String? = null,
    val id: String? = null,
    val markerKind: TrailMapMarkerKind = TrailMapMarkerKind.Route,
)
