/*
 * Moshi-mapped response carrying route-map points with count and limit flags; snake_case JSON keys
 * are bound through @Json names.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * Every field is nullable and defaults to null, so callers must handle absent keys.
 */
data class RouteMapResponseDto(
    val items: List<RouteMapPointDto>? = null,
    val total: Int? = null,
    val returned: Int? = null,
    @Json(name = "max_items") val maxItems: Int? = null,
    @Json(name = "too_many_results") val tooManyResults: Boolean? = null,
    @Json(name = "zoom_required") val zoomRequired: Boolean? = null,
    val limited: Boolean? = null
)
