/*
 * Groups the badges, victories and challenges of one achievements response, each defaulting to an
 * empty list.
 */
package com.lanmevel.app.data.remote

data class AchievementsResponseDto(
    val badges: List<BadgeDto> = emptyList(),
    val victories: List<VictoryDto> = emptyList(),
    val challenges: List<ChallengeDto> = emptyList(),
)
