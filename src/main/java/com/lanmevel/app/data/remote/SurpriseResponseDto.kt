/*
 * Top-level Moshi model of a surprise response. It nests the center location, criteria, summary,
 * items, personalization and privacy objects, and maps snake_case keys through @Json.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * Every field defaults to null, so callers must null-check each one.
 */
data class SurpriseResponseDto(
    val mode: String? = null,
    val source: String? = null,
    val center: ExploreLocationDto? = null,
    val criteria: SurpriseCriteriaDto? = null,
    val summary: SurpriseSummaryDto? = null,
    val items: List<SurpriseItemDto>? = null,
    @Json(name = "scoring_rules")
    val scoringRules: List<String>? = null,
    @Json(name = "reference_speeds_kmh")
    val referenceSpeedsKmh: Map<String, Double>? = null,
    val personalization: SurprisePersonalizationDto? = null,
    val privacy: ExplorePrivacyDto? = null,
    @Json(name = "generated_at")
    val generatedAt: String? = null
)
