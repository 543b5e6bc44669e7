/*
 * Aggregates for five periods; JSON key all maps to lifetime, and a missing period becomes a
 * default StatsAggregateDto.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class PeriodsDto(
    val today: StatsAggregateDto = StatsAggregateDto(),
    val week: StatsAggregateDto = StatsAggregateDto(),
    val month: StatsAggregateDto = StatsAggregateDto(),
    val year: StatsAggregateDto = StatsAggregateDto(),
    @Json(name = "all") val lifetime: StatsAggregateDto = StatsAggregateDto(),
)
