/*
 * Moshi model for an explore item's community info; both fields are nullable.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class ExploreCommunityDto(
    val type: String? = null,
    @Json(name = "relative_time") val relativeTime: String? = null,
)
