/*
 * Holds what a shared activity image shows: title, activity, distance, duration, optional
 * elevation gain, date, optional route and victory labels, and track points.
 */
package com.lanmevel.app.ui.components

import com.lanmevel.app.domain.model.TrackingLocation

data class ActivityShareData(
    val title: String,
    val activity: String,
    val distanceMeters: Double,
    val durationMillis: Long,
    val elevationGainMeters: Double?,
    val dateMillis: Long,
    val routeUrl: String? = null,
    val routeLabel: String? = null,
    val victoryLabel: String? = null,
    val points: List<TrackingLocation> = emptyList(),
)
