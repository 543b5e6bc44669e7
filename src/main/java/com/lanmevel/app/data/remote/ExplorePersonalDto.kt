/*
 * Carries two per-user flags decoded from JSON, and either may be null.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class ExplorePersonalDto(
    @Json(name = "done_by_me") val doneByMe: Boolean? = null,
    @Json(name = "new_for_me") val newForMe: Boolean? = null
)
