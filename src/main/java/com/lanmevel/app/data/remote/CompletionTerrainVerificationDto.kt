/*
 * Moshi model of a terrain check result, where every field is nullable.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class CompletionTerrainVerificationDto(
    val verified: Boolean?,
    @Json(name = "coverage_pct") val coveragePercent: Int?,
    val source: String?,
)
