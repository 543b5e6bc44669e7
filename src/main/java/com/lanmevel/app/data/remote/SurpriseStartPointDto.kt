/*
 * Optional latitude, longitude, label and precision; an absent JSON field stays null.
 */
package com.lanmevel.app.data.remote

data class SurpriseStartPointDto(
    val lat: Double? = null,
    val lng: Double? = null,
    val label: String? = null,
    val precision: String? = null
)
