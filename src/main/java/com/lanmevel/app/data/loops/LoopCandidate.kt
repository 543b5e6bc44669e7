/*
 * Holds one generated loop route with its measured distance, duration, deviation from target,
 * closure gap, optional overlap ratio, score and reasons.
 */
package com.lanmevel.app.data.loops

import com.lanmevel.app.domain.model.PlannedRoute

data class LoopCandidate(
    val label: String,
    val route: PlannedRoute,
    val distanceMeters: Double,
    val durationSeconds: Double,
    val distanceDeltaPct: Double,
    val closureMeters: Double,
    val overlapRatio: Double?,
    val score: Int,
    val reasons: List<String>,
)
