package com.lanmevel.app.domain.model

/**
 * Incident signalé sur un chemin, en attente.
 */
data class PendingTrailIncident(
    val localId: String,
    val routeId: String,
    val typeSlug: String,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double?,
    val timestampSeconds: Long,
    val distanceTravelledMeters: Double?,
    val description: String?,
    val photoUri: String?,
)
