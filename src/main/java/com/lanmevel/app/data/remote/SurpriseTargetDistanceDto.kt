/*
 * Holds an optional min and max distance plus a level string.
 */
package com.lanmevel.app.data.remote

data class SurpriseTargetDistanceDto(
    val min: Double? = null,
    val max: Double? = null,
    val level: String? = null
)
