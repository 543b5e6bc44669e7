/*
 * Holds a target in meters, attempt and result counts, and nullable best distance and closure
 * figures.
 */
package com.lanmevel.app.data.loops

data class LoopSummary(
    val targetMeters: Double,
    val attempts: Int,
    val results: Int,
    val bestDistanceMeters: Double?,
    val bestClosureMeters: Double?
)
