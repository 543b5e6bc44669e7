/*
 * Holds one page of decoded events plus paging counters; any absent JSON key leaves its field
 * null.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class EventListDto(
    val page: Int? = null,
    @Json(name = "per_page") val perPage: Int? = null,
    val total: Int? = null,
    @Json(name = "total_pages") val totalPages: Int? = null,
    val items: List<EventDto>? = null
)
