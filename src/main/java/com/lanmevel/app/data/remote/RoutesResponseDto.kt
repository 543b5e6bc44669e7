/*
 * One page of routes parsed by Moshi, with paging counters, where items and counts may be null.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class RoutesResponseDto(
    val page: Int? = null,
    @Json(name = "per_page") val perPage: Int? = null,
    val total: Int? = null,
    @Json(name = "total_pages") val totalPages: Int? = null,
    val items: List<RouteDto>? = null,
)
