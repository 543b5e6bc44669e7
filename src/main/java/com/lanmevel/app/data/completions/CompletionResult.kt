/*
 * Holds the outcome of recording one route completion, covering both server-confirmed results and
 * local results still waiting to sync.
 */
package com.lanmevel.app.data.completions

data class CompletionResult(
    val completionId: Int?,
    val routeId: String?,
    val date: String?,
    val created: Boolean,
    val duplicate: Boolean,
    val completedRoutesCount: Int?,
    val completionTotal: Int?,
    val terrainVerified: Boolean,
    val terrainCoveragePercent: Int?,
    val newBadges: List<String>,
    val syncStatus: CompletionSyncStatus = CompletionSyncStatus.SYNCED,
)
