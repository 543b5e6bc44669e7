/*
 * Holds one achievement's progress: value reached, threshold, ratio and optional unit, defaulting
 * to zero of one.
 */
package com.lanmevel.app.data.remote

data class AchievementProgressDto(
    val value: Double = 0.0,
    val threshold: Double = 1.0,
    val ratio: Double = 0.0,
    val unit: String? = null,
)
