/*
 * Holds one immutable moment of a route-tracking session: route, status, timing, distance, point
 * and incident counts, and locations.
 */
package com.lanmevel.app.domain.model

/**
 * Every default yields an unstarted session with zeroed counters and null route, times and
 * locations.
 */
data class TrackingSessionSnapshot(
    val routeId: String? = null,
    val routeTitle: String? = null,
    val status: TrackingStatus = TrackingStatus.NOT_STARTED,
    val startedAtMillis: Long? = null,
    val updatedAtMillis: Long? = null,
    val elapsedMillis: Long = 0,
    val distanceMeters: Double = 0.0,
    val acceptedPointCount: Int = 0,
    val rejectedPointCount: Int = 0,
    val incidentReportsCount: Int = 0,
    val lastLocation: TrackingLocation? = null,
    val displayLocation: TrackingLocation? = null,
    val statusMessage: String? = null
)
