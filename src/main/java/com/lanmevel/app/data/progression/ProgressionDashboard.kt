package com.lanmevel.app.data.progression

import com.lanmevel.app.data.remote.AchievementsResponseDto
import com.lanmevel.app.data.remote.ActivitiesResponseDto
import com.lanmevel.app.data.remote.GoalsResponseDto
import com.lanmevel.app.data.remote.ProgressionResponseDto
import com.lanmevel.app.data.remote.StatsResponseDto

/**
 * Groups the five remote responses with isServerBacked and localPendingCount, so all seven values
 * travel as one.
 */
data class ProgressionDashboard(
    val stats: StatsResponseDto,
    val activities: ActivitiesResponseDto,
    val progression: ProgressionResponseDto,
    val achievements: AchievementsResponseDto,
    val goals: GoalsResponseDto,
    val isServerBacked: Boolean,
    val localPendingCount: Int
)
