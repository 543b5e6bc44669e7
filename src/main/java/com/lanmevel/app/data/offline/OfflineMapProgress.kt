/*
 * Reports how many of a route's planned tiles are on disk and valid, as built by the repository's
 * progress.
 */
package com.lanmevel.app.data.offline

data class OfflineMapProgress(
    val routeId: String,
    val expectedTiles: Int,
    val validTiles: Int,
    val missingTiles: Int,
    val tileBytes: Long,
    val estimatedBytes: Long,
    val status: OfflineMapDownloadStatus
)
