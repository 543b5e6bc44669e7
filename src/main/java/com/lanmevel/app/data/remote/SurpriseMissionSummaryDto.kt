/*
 * Mission summary for an item decoded from JSON; absent keys decode as null, and first_id maps to
 * firstId.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class SurpriseMissionSummaryDto(
    val available: Boolean? = null,
    val count: Int? = null,
    val label: String? = null,
    @Json(name = "first_id") val firstId: String? = null
)
