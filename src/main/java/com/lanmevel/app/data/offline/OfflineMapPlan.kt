package com.lanmevel.app.data.offline

/**
 * Holds an estimate together with its tile list.
 */
internal data class OfflineMapPlan(
    val estimate: OfflineMapEstimate,
    val tiles: List<OfflineTile>
)
