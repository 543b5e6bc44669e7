/*
 * Carries a user's level and experience totals.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * Every field has a default, so a value with no data is level 1 with 0 of 250 XP and zero
 * progress.
 */
data class LevelDto(
    val level: Int = 1,
    val label: String = "Niveau 1",
    @Json(name = "xp_current") val xpCurrent: Int = 0,
    @Json(name = "xp_level_floor") val xpLevelFloor: Int = 0,
    @Json(name = "xp_next_level") val xpNextLevel: Int = 250,
    val progress: Double = 0.0
)
