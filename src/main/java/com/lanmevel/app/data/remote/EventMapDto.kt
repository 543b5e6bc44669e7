/*
 * Holds decoded map points with the returned and max_items counts, all nullable.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class EventMapDto(
    val items: List<EventMapPointDto>? = null,
    val returned: Int? = null,
    @Json(name = "max_items") val maxItems: Int? = null
)
