/*
 * Moshi model of one possible duplicate, including its score, status and matching signals, where
 * every field is nullable.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class DuplicateCandidateDto(
    val id: Int?,
    @Json(name = "route_id") val routeId: Int?,
    val type: String?,
    val title: String?,
    val url: String?,
    val score: Int?,
    val status: String?,
    val signals: List<String>?,
)
