// Stand-in for MapLibre Android SDK's LatLng (the SDK's native renderer cannot load under Robolectric).
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
