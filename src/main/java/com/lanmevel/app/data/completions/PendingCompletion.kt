/*
 * Builds a locally stored, Moshi-serialisable record of a finished tracked route from a route and
 * its session snapshot, and turns it into a provisional completion result. `from` fills the
 * record, and `toLocalResult` later projects it into a result whose server-only fields stay empty.
 */
package com.lanmevel.app.data.completions

import com.lanmevel.app.domain.model.ActivityType
import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.domain.model.TrackingSessionSnapshot
import com.squareup.moshi.Json
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

internal data class PendingCompletion(
    @Json(name = "schema_version") val schemaVersion: Int = 1,
    @Json(name = "client_activity_id") val clientActivityId: String,
    @Json(name = "route_id") val routeId: String,
    @Json(name = "route_title") val routeTitle: String,
    @Json(name = "activity_type") val activityType: String?,
    @Json(name = "completed_date") val completedDate: String,
    @Json(name = "started_at") val startedAt: String?,
    @Json(name = "distance_m") val distanceMeters: Double?,
    @Json(name = "duration_seconds") val durationSeconds: Long?,
    @Json(name = "accepted_points") val acceptedPoints: Int?,
    @Json(name = "coverage_pct") val coveragePercent: Int?,
    val status: String,
    @Json(name = "created_at") val createdAt: String,
) {
    /**
     * Server-only fields (id, counts, badges, terrain verification) are left null, false or empty;
     * `created` is true only when the status is LOCAL_PENDING.
     */
    fun toLocalResult(status: CompletionSyncStatus): CompletionResult = CompletionResult(
        completionId = null,
        routeId = routeId,
        date = completedDate,
        created = status == CompletionSyncStatus.LOCAL_PENDING,
        duplicate = false,
        completedRoutesCount = null,
        completionTotal = null,
        terrainVerified = false,
        terrainCoveragePercent = coveragePercent,
        newBadges = emptyList(),
        syncStatus = status,
    )

    companion object {
        fun from(route: Route, session: TrackingSessionSnapshot): PendingCompletion {
            // Uses the device's default zone, the same zone used to derive the start date below.
            val completedDate = LocalDate.now().toString()
            // When the session has no start time, this is null and `startedAt` falls back to the
            // completion date.
            val startedDate = session.startedAtMillis
                ?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate().toString() }
            // A route of 5 km walked for 2,500 m gives 50; 6,000 m gives 120, which is clamped to
            // 100; a missing or non-positive distance leaves coverage null.
            val coveragePercent = route.distanceKm
                ?.takeIf { it > 0.0 }
                ?.let { targetKm -> ((session.distanceMeters / (targetKm * 1_000.0)) * 100.0).toInt().coerceIn(0, 100) }

            return PendingCompletion(
                clientActivityId = listOf("completion", route.id, completedDate, session.startedAtMillis ?: 0L).joinToString("-"),
                routeId = route.id,
                routeTitle = route.title,
                activityType = route.activities.firstOrNull()?.name,
                completedDate = completedDate,
                startedAt = startedDate ?: completedDate,
                distanceMeters = session.distanceMeters,
                durationSeconds = session.elapsedMillis / 1_000L,
                acceptedPoints = session.acceptedPointCount,
                coveragePercent = coveragePercent,
                status = "LOCAL_PENDING",
                createdAt = Instant.now().toString(),
            )
        }
    }
}
