/*
 * Moshi JSON shape for the stats response, where absent periods become a default PeriodsDto,
 * absent lists become empty and records stays null.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class StatsResponseDto(
    val source: String? = null,
    @Json(name = "generated_at") val generatedAt: String? = null,
    val periods: PeriodsDto = PeriodsDto(),
    val calendar: List<ActivityDayDto> = emptyList(),
    @Json(name = "monthly_chart") val monthlyChart: List<MonthlyChartDto> = emptyList(),
    val records: RecordsDto? = null,
)
