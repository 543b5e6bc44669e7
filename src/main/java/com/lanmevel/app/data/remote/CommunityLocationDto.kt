/*
 * Holds a community location's coordinates and precision label; each field defaults to null.
 */
package com.lanmevel.app.data.remote

data class CommunityLocationDto(
    val lat: Double? = null,
    val lng: Double? = null,
    val precision: String? = null,
)
