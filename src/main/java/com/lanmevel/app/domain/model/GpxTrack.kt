/*
 * Bundles a route's points with bounds and endpoints computed once at construction.
 */
package com.lanmevel.app.domain.model

data class GpxTrack(
    val routeId: String,
    val sourceUrl: String,
    val attachmentId: Int?,
    val points: List<GpxPoint>,
) {
    val bounds: GpxBounds? = GpxBounds.from(points)
    /**
     * Start and end are null when points is empty.
     */
    val start: GpxPoint? = points.firstOrNull()
    val end: GpxPoint? = points.lastOrNull()
}
