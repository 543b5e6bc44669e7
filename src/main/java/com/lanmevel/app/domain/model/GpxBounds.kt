/*
 * Latitude and longitude bounding box that can be built directly or derived from a point list by
 * from.
 */
package com.lanmevel.app.domain.model

data class GpxBounds(
    val minLatitude: Double,
    val maxLatitude: Double,
    val minLongitude: Double,
    val maxLongitude: Double,
) {
    companion object {
        /**
         * Scans the list four times, once for each extreme; for points (1, 5) and (3, 2) it gives
         * latitude 1 to 3 and longitude 2 to 5.
         */
        fun from(points: List<GpxPoint>): GpxBounds? =
            if (points.isEmpty()) {
                // An empty list has no extremes, and minOf would throw on it, so null is returned
                // instead.
                null
            } else {
                GpxBounds(
                    minLatitude = points.minOf { it.latitude },
                    maxLatitude = points.maxOf { it.latitude },
                    minLongitude = points.minOf { it.longitude },
                    maxLongitude = points.maxOf { it.longitude },
                )
            }
    }
}
