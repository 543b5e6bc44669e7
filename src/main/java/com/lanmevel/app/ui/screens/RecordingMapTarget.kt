/*
 * Bundles a map center, optional accuracy and source state, and derives a starting zoom from the
 * accuracy.
 */
package com.lanmevel.app.ui.screens

import org.osmdroid.util.GeoPoint

internal data class RecordingMapTarget(
    val center: GeoPoint,
    val accuracyMeters: Float?,
    val state: RecordingMapState,
) {
    // Closer zoom the more precise the fix is.
    val initialZoom: Double
        get() = when {
            // For example, 45 m fails the 20 m test but passes 60 m, giving 16.5. Unknown accuracy
            // gives 16.0.
            accuracyMeters == null -> 16.0
            accuracyMeters <= 20f -> 17.5
            accuracyMeters <= 60f -> 16.5
            else -> 15.5
        }
}
