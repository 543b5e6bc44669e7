package com.lanmevel.app.data.offline

/**
 * Holds an estimate together with its tile list, visible only in this file.
 */
internal data class OfflineMapPlan(
    val estimate: OfflineMapEstimate,
    val tiles: List<OfflineTile>
)
