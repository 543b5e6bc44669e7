/*
 * Moshi model for an incident attached to an explore item, with snake_case JSON keys mapped to
 * camelCase properties.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * Every property is nullable, so consumers must handle absent values.
 */
data class ExploreIncidentDto(
    val id: Int? = null,
    val status: String? = null,
    val type: String? = null,
    val label: String? = null,
    @Json(name = "reported_age") val reportedAge: String? = null,
    @Json(name = "confirmations_count") val confirmationsCount: Int? = null,
    @Json(name = "route_id") val routeId: Int? = null,
)
