// Stand-in for MapLibre Android SDK's CameraPosition, CameraUpdate and CameraUpdateFactory (the SDK's
// native renderer cannot load under Robolectric): the camera is kept as plain values.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

class CameraPosition(
    val target: LatLng?,
    val zoom: Double,
    val tilt: Double,
    val bearing: Double,
    val padding: DoubleArray?,
) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var tilt = 0.0
        private var bearing = 0.0
        private var padding: DoubleArray? = null

        fun target(value: LatLng?) = apply { target = value }
        fun zoom(value: Double) = apply { zoom = value }
        fun tilt(value: Double) = apply { tilt = value }
        fun bearing(value: Double) = apply { bearing = value }
        fun padding(value: DoubleArray?) = apply { padding = value }
        fun build() = CameraPosition(target, zoom, tilt, bearing, padding)
    }
}

class CameraUpdate(val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate(position)
}
