/*
 * Receives the completion result, nesting profile totals, terrain verification and newly earned
 * badges.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * Every field is nullable, including the created and duplicate flags, so each one may be absent.
 */
data class CompletionResponseDto(
    @Json(name = "completion_id") val completionId: Int?,
    @Json(name = "route_id") val routeId: Int?,
    val date: String?,
    val created: Boolean?,
    val duplicate: Boolean?,
    val profile: CompletionProfileDto?,
    @Json(name = "terrain_verification") val terrainVerification: CompletionTerrainVerificationDto?,
    @Json(name = "new_badges") val newBadges: List<CompletionBadgeDto>?,
)
