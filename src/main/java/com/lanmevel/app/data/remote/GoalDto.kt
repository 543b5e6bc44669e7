/*
 * Carries one goal record; current, remaining, progress and achieved default to zero or false.
 */
package com.lanmevel.app.data.remote

data class GoalDto(
    val id: String,
    val period: String,
    val metric: String,
    val target: Double,
    val current: Double = 0.0,
    val remaining: Double = 0.0,
    val progress: Double = 0.0,
    val achieved: Boolean = false
)
