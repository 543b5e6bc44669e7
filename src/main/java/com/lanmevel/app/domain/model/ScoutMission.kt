/*
 * Holds one scouting task for a segment: priority, XP potential, length, coverage, incident count
 * and ScoutPoint geometry.
 */
package com.lanmevel.app.domain.model

/**
 * Route link, distance from the user, labels, verified coverage and why may be null; the other
 * fields are always set.
 */
data class ScoutMission(
    val id: String,
    val segmentId: String,
    val type: String,
    val label: String,
    val priority: Int,
    val xpPotential: Int,
    val distanceMeters: Int,
    val routeId: String?,
    val routeTitle: String?,
    val center: ScoutPoint,
    val start: ScoutPoint,
    val end: ScoutPoint,
    val geometry: List<ScoutPoint>,
    val lastVerifiedLabel: String?,
    val terrainStatusLabel: String?,
    val verifiedCoverage: Int?,
    val activeIncidentsCount: Int,
    val minimumCoveragePct: Int,
    val distanceFromUserMeters: Int?,
    val why: String?
)
