// Stand-in for MapLibre Android SDK's MapView, MapLibreMap, UiSettings and Style (the SDK's native
// renderer cannot load under Robolectric). The view draws a plain background; the map keeps its style
// (sources and layers, the layer ids of the style JSON included) and its camera, and reports the style
// and map as loaded once a style is set.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class MapView(context: Context) : View(context) {
    private var map: MapLibreMap? = null
    private val styleListeners = mutableListOf<OnDidFinishLoadingStyleListener>()
    private val mapListeners = mutableListOf<OnDidFinishLoadingMapListener>()

    init {
        setBackgroundColor(Color.rgb(214, 222, 200))
    }

    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit
    fun onDestroy() = Unit

    fun getMapAsync(callback: OnMapReadyCallback) {
        post { callback.onMapReady(map ?: MapLibreMap(this).also { map = it }) }
    }

    // Nothing here fails to load, so failure listeners are never called.
    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) = Unit
    fun addOnDidFinishLoadingStyleListener(listener: OnDidFinishLoadingStyleListener) { styleListeners += listener }
    fun addOnDidFinishLoadingMapListener(listener: OnDidFinishLoadingMapListener) { mapListeners += listener }

    internal fun loaded() {
        styleListeners.forEach { it.onDidFinishLoadingStyle() }
        mapListeners.forEach { it.onDidFinishLoadingMap() }
        invalidate()
    }

    fun interface OnDidFailLoadingMapListener { fun onDidFailLoadingMap(errorMessage: String) }
    fun interface OnDidFinishLoadingStyleListener { fun onDidFinishLoadingStyle() }
    fun interface OnDidFinishLoadingMapListener { fun onDidFinishLoadingMap() }
}

fun interface OnMapReadyCallback { fun onMapReady(map: MapLibreMap) }

class UiSettings {
    var isCompassEnabled = true
    var isAttributionEnabled = true
    var isZoomGesturesEnabled = true
    var isScrollGesturesEnabled = true
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
}

class MapLibreMap internal constructor(private val view: MapView) {
    val uiSettings = UiSettings()
    var style: Style? = null
        private set
    var cameraPosition: CameraPosition = CameraPosition.Builder().build()
        private set

    /**
     * The style is built, and its callback and the view's loaded listeners all run within this
     * call. MapLibre, by contrast, loads a style asynchronously.
     */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val loaded = builder.build()
        style = loaded
        callback.onStyleLoaded(loaded)
        view.loaded()
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.position
        view.invalidate()
    }

    /**
     * The duration is ignored and the camera jumps at once, whereas MapLibre animates the move.
     */
    fun easeCamera(update: CameraUpdate, durationMs: Int) = moveCamera(update)
}

class Style internal constructor(json: String) {
    private val sources = LinkedHashMap<String, Source>()
    private val layers = LinkedHashMap<String, Layer>()

    init {
        // Only layer ids are read from the style JSON and its sources are not kept, so getSource
        // finds only sources added later, unlike MapLibre.
        val declared = JSONObject(json).optJSONArray("layers")
        for (index in 0 until (declared?.length() ?: 0)) {
            val id = declared!!.getJSONObject(index).getString("id")
            layers[id] = Layer(id)
        }
    }

    fun getSource(id: String): Source? = sources[id]
    fun getLayer(id: String): Layer? = layers[id]
    fun addSource(source: Source) { sources[source.id] = source }
    fun addLayer(layer: Layer) { layers[layer.id] = layer }

    class Builder {
        private var json = "{}"
        fun fromJson(styleJson: String) = apply { json = styleJson }
        internal fun build() = Style(json)
    }

    fun interface OnStyleLoaded { fun onStyleLoaded(style: Style) }
}
