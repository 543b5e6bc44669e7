/*
 * Immutable terrain reliability summary pairing raw values with display labels; every field except
 * reasons is nullable, so readers must handle absence.
 */
package com.lanmevel.app.domain.model

data class TerrainReliability(
    val status: String?,
    val statusLabel: String?,
    val score: Int?,
    val scoreLabel: String?,
    val lastVerifiedAt: String?,
    val lastVerifiedLabel: String?,
    val verifiedCoverage: Int?,
    val activeIncidentsCount: Int?,
    val blockingIncidentsCount: Int?,
    val recentMembersCount: Int?,
    val reasons: List<String>,
    val disclaimer: String?,
)
