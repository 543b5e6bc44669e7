package com.lanmevel.app.data.remote

/**
 * A missing period becomes a default StatsAggregateDto instead of null.
 */
data class PeriodsDto(
    val today: StatsAggregateDto = StatsAggregateDto(),
    val week: StatsAggregateDto = StatsAggregateDto(),
    val month: StatsAggregateDto = StatsAggregateDto(),
    val year: StatsAggregateDto = StatsAggregateDto(),
    val all: StatsAggregateDto = StatsAggregateDto(),
)
