/*
 * Bundles the criteria, target meters, optional enrichment and candidates of one generation run,
 * with its attempt count.
 */
package com.lanmevel.app.data.loops

data class LoopGenerationResult(
    val criteria: LoopCriteria,
    val targetMeters: Double,
    val enrichment: LoopEnrichmentSummary?,
    val candidates: List<LoopCandidate>,
    val attempts: Int,
) {
    /**
     * Takes distance and closure from the first candidate, so both are null when the list is
     * empty.
     */
    fun summary(): LoopSummary = LoopSummary(
        targetMeters,
        attempts,
        candidates.size,
        candidates.firstOrNull()?.distanceMeters,
        candidates.firstOrNull()?.closureMeters,
    )
}
