/*
 * Carries activity items with an optional source label; the item list defaults to empty.
 */
package com.lanmevel.app.data.remote

data class ActivitiesResponseDto(
    val source: String? = null,
    val items: List<UserActivityDto> = emptyList(),
)
