// Stand-in for MapLibre Android SDK's style layers and property values (the SDK's native renderer
// cannot load under Robolectric): a layer keeps the properties set on it.
package org.maplibre.android.style.layers

open class Layer(val id: String) {
    /**
     * Set properties only land in this map, keyed by name; MapLibre's Layer passes them to its
     * native layer instead.
     */
    val properties = LinkedHashMap<String, Any?>()

    fun setProperties(vararg values: PropertyValue<*>) {
        values.forEach { properties[it.name] = it.value }
    }
}

class LineLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg values: PropertyValue<*>): LineLayer = apply { setProperties(*values) }
}

class CircleLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg values: PropertyValue<*>): CircleLayer = apply { setProperties(*values) }
}

class PropertyValue<T>(val name: String, val value: T)

object PropertyFactory {
    /**
     * The Int is kept as given, whereas MapLibre's lineColor turns a color int into an rgba
     * string.
     */
    @JvmStatic fun lineColor(value: Int) = PropertyValue("line-color", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
    @JvmStatic fun lineOpacity(value: Float) = PropertyValue("line-opacity", value)
    @JvmStatic fun lineCap(value: String) = PropertyValue("line-cap", value)
    @JvmStatic fun lineJoin(value: String) = PropertyValue("line-join", value)
    @JvmStatic fun visibility(value: String) = PropertyValue("visibility", value)
    @JvmStatic fun circleColor(value: Int) = PropertyValue("circle-color", value)
    @JvmStatic fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    @JvmStatic fun circleStrokeColor(value: Int) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)
    @JvmStatic fun circleOpacity(value: Float) = PropertyValue("circle-opacity", value)
}
