/*
 * Nullable nearby counts plus an offline flag attached to a loop result.
 */
package com.lanmevel.app.data.loops

data class LoopEnrichmentSummary(
    val routesNearby: Int?,
    val activeIncidents: Int?,
    val missionsToVerify: Int?,
    val offline: Boolean,
)
