/*
 * Carries the profile totals that come back with a completion, and both counts may be null.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class CompletionProfileDto(
    @Json(name = "completed_routes_count") val completedRoutesCount: Int?,
    @Json(name = "completion_total") val completionTotal: Int?,
)
