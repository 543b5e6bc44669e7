/*
 * Carries only the period, metric and target of a goal to be saved.
 */
package com.lanmevel.app.data.remote

data class GoalSaveRequestDto(
    val period: String,
    val metric: String,
    val target: Double
)
