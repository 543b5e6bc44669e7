/*
 * BRouter route summary values kept as raw strings, any of which may be null; @Json maps the
 * hyphenated and space-separated keys.
 */
package com.lanmevel.app.data.routing

import com.squareup.moshi.Json

data class BRouterPropertiesDto(
    @Json(name = "track-length") val trackLength: String?,
    @Json(name = "total-time") val totalTime: String?,
    @Json(name = "filtered ascend") val filteredAscend: String?,
    val messages: List<List<String>>? = null
)
