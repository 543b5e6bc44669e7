/*
 * Holds a route's offline-map tile count, byte estimate, zoom range and bounding box.
 */
package com.lanmevel.app.data.offline

import com.lanmevel.app.domain.model.GpxBounds

data class OfflineMapEstimate(
    val routeId: String,
    val tileCount: Int,
    val estimatedBytes: Long,
    val minZoom: Int,
    val maxZoom: Int,
    val bbox: GpxBounds
)
