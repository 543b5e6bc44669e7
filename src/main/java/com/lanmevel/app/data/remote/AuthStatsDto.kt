/*
 * Optional user counters; each defaults to null when the JSON omits it.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class AuthStatsDto(
    @Json(name = "favorites_count") val favoritesCount: Int? = null,
    @Json(name = "completed_routes_count") val completedRoutesCount: Int? = null,
)
