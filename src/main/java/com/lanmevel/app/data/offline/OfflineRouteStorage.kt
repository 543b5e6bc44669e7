/*
 * Value record grouping an offline route's byte counts by kind, plus its tile count.
 */
package com.lanmevel.app.data.offline

data class OfflineRouteStorage(
    val gpxBytes: Long,
    val mapBytes: Long,
    val totalBytes: Long,
    val mapTileCount: Int,
    val temporaryBytes: Long,
)
