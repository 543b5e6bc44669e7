/*
 * Describes one badge; absent earned becomes false and absent progress a default
 * AchievementProgressDto.
 */
package com.lanmevel.app.data.remote

data class BadgeDto(
  val key: String,
  val label: String,
  val description: String? = null,
  val category: String? = null,
  val rarity: String? = null,
  val earned: Boolean = false,
  val progress: AchievementProgressDto = AchievementProgressDto(),
)
