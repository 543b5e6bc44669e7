/*
 * Carries a community mission's id and minimum coverage percentage from JSON.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class CommunityMissionDto(
    val id: String? = null,
    @Json(name = "minimum_coverage_pct") val minimumCoveragePct: Int? = null,
)
