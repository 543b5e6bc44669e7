/*
 * Bundles one dynamic map's mutable osmdroid overlay state: polylines for the route and the
 * recorded track, lists of route and incident markers, the user overlay, and the recorded
 * GeoPoints.
 */
package com.lanmevel.app.ui.components

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

internal class DynamicMapOverlays {
    var routePolylineKey: String? = null
    val routePolyline = Polyline()
    val recordedPolyline = Polyline()
    val routeMarkers = mutableListOf<Marker>()
    val incidentMarkers = mutableListOf<Marker>()
    val userOverlay = UserNavigationOverlay()
    val recordedPoints = mutableListOf<GeoPoint>()
}
