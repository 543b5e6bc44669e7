/*
 * Holds incident counts and a label read from JSON, all nullable and defaulting to null.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class SurpriseIncidentSummaryDto(
    @Json(name = "active_count") val activeCount: Int? = null,
    @Json(name = "blocking_count") val blockingCount: Int? = null,
    val label: String? = null,
)
