// Stand-in for MapLibre Android SDK's sources (the SDK's native renderer cannot load under
// Robolectric): a GeoJSON source keeps its data as GeoJSON text (org.maplibre.geojson is the real library).
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

open class Source(val id: String)

class GeoJsonSource private constructor(id: String, var json: String) : Source(id) {
    constructor(id: String, feature: Feature) : this(id, feature.toJson())
    constructor(id: String, features: FeatureCollection) : this(id, features.toJson())

    fun setGeoJson(feature: Feature) { json = feature.toJson() }
    fun setGeoJson(features: FeatureCollection) { json = features.toJson() }
}
