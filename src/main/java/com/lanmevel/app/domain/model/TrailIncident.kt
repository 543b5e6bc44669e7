/*
 * Holds one reported trail incident tied to a route by routeId, with its coordinates, optional
 * details, vote counts, and status and reliability kept as plain strings.
 */
package com.lanmevel.app.domain.model

data class TrailIncident(
    val id: Int,
    val routeId: String,
    val typeSlug: String,
    val label: String,
    val icon: String,
    val status: String,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double?,
    val distanceTravelledMeters: Double?,
    val description: String?,
    val photoUrl: String?,
    val reportedAge: String?,
    val lastConfirmedAge: String?,
    val confirmationsCount: Int,
    val resolvedVotesCount: Int,
    val reliability: String
)
