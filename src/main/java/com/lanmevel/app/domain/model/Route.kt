/*
 * Immutable domain value for one route, holding its identity, where it is and starts, its length,
 * climb and difficulty, its activities and times, and optional image, video, GPX track and
 * free-text guidance.
 */
package com.lanmevel.app.domain.model

/**
 * Most fields are nullable, so consumers must handle a missing slug, url, distance, elevation or
 * media; activities and times are never null, only possibly empty.
 */
data class Route(
    val id: String,
    val title: String,
    val slug: String?,
    val url: String?,
    val origin: RouteOrigin,
    val source: RouteSource?,
    val verificationStatus: String?,
    val location: RouteLocation,
    val distanceKm: Double?,
    val elevationGainMeters: Int?,
    val difficulty: String?,
    val activities: List<ActivityType>,
    val times: List<RouteTime>,
    val image: RouteImage?,
    val video: RouteVideo?,
    val gpx: RouteGpx?,
    val terrainReliability: TerrainReliability?,
    val terrain: String?,
    val advice: String?,
    val warnings: String?,
    val highlights: String?,
)
