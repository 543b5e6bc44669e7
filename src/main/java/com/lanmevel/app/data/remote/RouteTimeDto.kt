/*
 * Moshi JSON shape for a route time, where absent keys fall back to null.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class RouteTimeDto(
    val activity: String? = null,
    val minutes: Int? = null,
    val label: String? = null,
    val type: String? = null,
    @Json(name = "source_label") val sourceLabel: String? = null,
)
