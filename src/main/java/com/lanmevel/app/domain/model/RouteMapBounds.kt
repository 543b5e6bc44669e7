/*
 * Longitude/latitude rectangle that can be written out as a bbox query string.
 */
package com.lanmevel.app.domain.model

import java.util.Locale

data class RouteMapBounds(
    val minLongitude: Double,
    val minLatitude: Double,
    val maxLongitude: Double,
    val maxLatitude: Double,
) {
    fun toBboxQuery(): String =
        listOf(minLongitude, minLatitude, maxLongitude, maxLatitude).joinToString(",") {
            // Locale.US forces dot decimals, so 2.5 gives 2.500000, never 2,500000.
            String.format(Locale.US, "%.6f", it)
        }
}
