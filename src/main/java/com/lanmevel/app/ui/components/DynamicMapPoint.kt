/*
 * A latitude and longitude with an optional title for a point on the map.
 */
package com.lanmevel.app.ui.components

data class DynamicMapPoint(
    val latitude: Double,
    val longitude: Double,
    val title: String? = null,
)
