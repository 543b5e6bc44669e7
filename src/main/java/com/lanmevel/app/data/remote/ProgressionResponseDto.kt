/*
 * Progression payload from the server; every field has a default, giving zero XP and empty nested
 * objects or maps when unset.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class ProgressionResponseDto(
    val xp: Int = 0,
    val level: LevelDto = LevelDto(),
    val totals: StatsAggregateDto = StatsAggregateDto(),
    val streaks: StreaksDto = StreaksDto(),
    @Json(name = "xp_rules") val xpRules: Map<String, Int> = emptyMap(),
    val safety: Map<String, Any> = emptyMap()
)
