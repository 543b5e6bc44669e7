/*
 * Holds one preview map's osmdroid route line and markers, along with two mutable nullable keys.
 */
package com.lanmevel.app.ui.components

import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

internal data class PreviewMapOverlays(
    val routePolyline: Polyline = Polyline(),
    val markers: MutableList<Marker> = mutableListOf(),
    var routeKey: String? = null,
    var viewportKey: String? = null,
)
