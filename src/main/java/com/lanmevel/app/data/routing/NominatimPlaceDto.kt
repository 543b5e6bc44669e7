/*
 * Nominatim search result; latitude and longitude stay strings, and display_name maps to
 * displayName.
 */
package com.lanmevel.app.data.routing

import com.squareup.moshi.Json

data class NominatimPlaceDto(
    val lat: String,
    val lon: String,
    @Json(name = "display_name") val displayName: String
)
