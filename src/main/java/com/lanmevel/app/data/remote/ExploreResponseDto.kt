/*
 * Holds one decoded explore reply: search centre and radius, summary counts, items, and rule,
 * personalization and privacy blocks.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class ExploreResponseDto(
    val mode: String? = null,
    val source: String? = null,
    val center: ExploreLocationDto? = null,
    @Json(name = "radius_km") val radiusKm: Int? = null,
    val activity: String? = null,
    val filter: String? = null,
    val summary: ExploreSummaryDto? = null,
    val items: List<ExploreItemDto>? = null,
    @Json(name = "recommendation_rules") val recommendationRules: List<String>? = null,
    val personalization: ExplorePersonalizationDto? = null,
    val privacy: ExplorePrivacyDto? = null,
    @Json(name = "generated_at") val generatedAt: String? = null
)
