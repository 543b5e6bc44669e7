/*
 * Per-user flags on an item; a missing snake_case key leaves null, which callers can tell apart
 * from false.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class SurprisePersonalDto(
    @Json(name = "done_by_me") val doneByMe: Boolean? = null,
    @Json(name = "new_for_me") val newForMe: Boolean? = null,
    @Json(name = "recently_done_by_me") val recentlyDoneByMe: Boolean? = null
)
