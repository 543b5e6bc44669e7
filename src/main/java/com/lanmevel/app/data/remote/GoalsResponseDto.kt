/*
 * Wraps a list of GoalDto items, which defaults to an empty list.
 */
package com.lanmevel.app.data.remote

data class GoalsResponseDto(
    val items: List<GoalDto> = emptyList()
)
