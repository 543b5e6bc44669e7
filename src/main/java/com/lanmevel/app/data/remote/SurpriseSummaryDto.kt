/*
 * Holds a surprise summary read with Moshi, with `@Json` mapping snake_case keys onto camelCase
 * properties, and every property nullable with a null default.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class SurpriseSummaryDto(
    val title: String? = null,
    @Json(name = "candidates_scored") val candidatesScored: Int? = null,
    @Json(name = "matching_target") val matchingTarget: Int? = null,
    val alternatives: Int? = null,
    @Json(name = "target_label") val targetLabel: String? = null,
    @Json(name = "empty_reason") val emptyReason: String? = null
)
