/*
 * Describes one incident kind, with expires_days mapped to a nullable expiresDays.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class IncidentTypeDto(
    val slug: String,
    val label: String,
    val icon: String?,
    @Json(name = "expires_days") val expiresDays: Int?
)
