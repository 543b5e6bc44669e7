/*
 * Holds an explore item's latitude, longitude, source and precision, each nullable.
 */
package com.lanmevel.app.data.remote

data class ExploreLocationDto(
    val lat: Double? = null,
    val lng: Double? = null,
    val source: String? = null,
    val precision: String? = null,
)
