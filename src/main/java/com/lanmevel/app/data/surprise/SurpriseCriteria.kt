/*
 * Surprise request inputs: optional start coordinates, radius in whole kilometres, activity,
 * optional duration or distance, level, terrain and intent.
 */
package com.lanmevel.app.data.surprise

data class SurpriseCriteria(
    val latitude: Double?,
    val longitude: Double?,
    val startLabel: String,
    val radiusKm: Int,
    val activity: String,
    val durationMin: Int?,
    val distanceKm: Double?,
    val level: String,
    val terrain: String,
    val intent: String,
)
