/*
 * Tile key of zoom, x and y; data-class equality compares all three.
 */
package com.lanmevel.app.data.offline

internal data class OfflineTile(
    val zoom: Int,
    val x: Int,
    val y: Int,
)
