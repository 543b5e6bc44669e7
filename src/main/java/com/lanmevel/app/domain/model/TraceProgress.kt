/*
 * Trace progress; distance and percent may be null, statusLabel never is.
 */
package com.lanmevel.app.domain.model

data class TraceProgress(
    val distanceToTraceMeters: Double?,
    val progressPercent: Double?,
    val statusLabel: String,
)
