/*
 * Wraps the remote mission API in suspend calls that return a Result and converts the response
 * DTOs into domain missions and completions. Every public call goes through apiResult, so network
 * work runs on the IO dispatcher and any exception becomes a failed Result. The start, complete
 * and abandon calls each send a key built from the action, the mission id and a random UUID. The
 * mappers drop missions that lack an id or a center and fill defaults for the other fields.
 */
package com.lanmevel.app.data.missions

import com.lanmevel.app.data.remote.MissionCompleteRequestDto
import com.lanmevel.app.data.remote.MissionStartRequestDto
import com.lanmevel.app.data.remote.NetworkClient
import com.lanmevel.app.domain.model.ScoutMission
import com.lanmevel.app.domain.model.ScoutMissionCompletion
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.lanmevel.app.data.remote.MissionCompletionDto
import com.lanmevel.app.data.remote.MissionDto
import com.lanmevel.app.data.remote.MissionPointDto
import com.lanmevel.app.domain.model.ScoutPoint

object MissionRepository {
    suspend fun nearby(latitude: Double? = null, longitude: Double? = null): Result<List<ScoutMission>> {
        return apiResult {
            // The radius of 25.0 and limit of 20 are fixed here, and null coordinates are passed
            // through as they are. A null item list yields an empty list, and missions that cannot
            // be mapped are skipped silently.
            NetworkClient.missionApi.nearby(latitude, longitude, 25.0, 20)
                .items.orEmpty().mapNotNull { it.toDomainOrNull() }
        }
    }

    suspend fun start(missionId: String): Result<ScoutMission> = apiResult {
        // A fresh UUID is used on each call, so two calls never send the same key, even for the
        // same mission.
        val response = NetworkClient.missionApi.start(
            missionId,
            MissionStartRequestDto("mission-start-$missionId-${UUID.randomUUID()}")
        )
        // error() throws IllegalStateException, which apiResult turns into a failure with this
        // message.
        response.mission?.toDomainOrNull() ?: error("Mission indisponible.")
    }

    suspend fun complete(
        mission: ScoutMission,
        coveragePct: Int,
        distanceMeters: Double,
        durationSeconds: Int,
        acceptedPoints: Int,
        observation: String
    ): Result<ScoutMissionCompletion> = apiResult {
        // The missionId returned by the server takes priority, and mission.id is only the
        // fallback.
        NetworkClient.missionApi.complete(
            mission.id,
            MissionCompleteRequestDto(
                "mission-complete-${mission.id}-${UUID.randomUUID()}",
                coveragePct,
                distanceMeters,
                durationSeconds,
                acceptedPoints,
                "vtt",
                observation
            )
        ).toDomain(mission.id)
    }

    suspend fun abandon(missionId: String): Result<Unit> = apiResult {
        NetworkClient.missionApi.abandon(
            missionId,
            MissionStartRequestDto("mission-abandon-$missionId-${UUID.randomUUID()}")
        )
        // The response body is ignored; success only means no exception was thrown.
        Unit
    }

    // Runs the call on the IO dispatcher and wraps any thrown error in a failed Result.
    private suspend fun <T> apiResult(block: suspend () -> T): Result<T> = withContext(Dispatchers.IO) {
        runCatching { block() }
    }
}

private fun MissionDto.toDomainOrNull(): ScoutMission? {
    // A null or blank id, or a missing center, rejects the whole mission.
    val missionId = id?.takeIf { it.isNotBlank() } ?: return null
    val missionCenter = center.toDomainOrNull() ?: return null
    val missionStart = start.toDomainOrNull() ?: missionCenter
    val missionEnd = end.toDomainOrNull() ?: missionCenter
    // With no start, end or geometry, the shape becomes [center, center].
    val shape = geometry.orEmpty().mapNotNull { it.toDomainOrNull() }.ifEmpty { listOf(missionStart, missionEnd) }
    // The label prefers a non-blank routeTitle, then label, then the default. minimumCoveragePct
    // defaults to 80.
    return ScoutMission(
        id = missionId,
        segmentId = segmentId ?: missionId,
        type = type ?: "verify",
        label = routeTitle?.takeIf { it.isNotBlank() } ?: label ?: "Chemin a verifier",
        priority = priority ?: 0,
        xpPotential = xpPotential ?: 0,
        distanceMeters = distanceMeters ?: 0,
        routeId = routeId?.toString(),
        routeTitle = routeTitle,
        center = missionCenter,
        start = missionStart,
        end = missionEnd,
        geometry = shape,
        lastVerifiedLabel = lastVerifiedLabel,
        terrainStatusLabel = terrainStatusLabel,
        verifiedCoverage = verifiedCoverage,
        activeIncidentsCount = activeIncidentsCount ?: 0,
        minimumCoveragePct = minimumCoveragePct ?: 80,
        distanceFromUserMeters = distanceFromUserMeters,
        why = why
    )
}

/**
 * Returns null when the point, lat or lng is null, and applies no range check.
 */
private fun MissionPointDto?.toDomainOrNull(): ScoutPoint? =
    this
        ?.let { point ->
            point.lat?.let { lat ->
                point.lng?.let { lng ->
                    ScoutPoint(
                        latitude = lat,
                        longitude = lng
                    )
                }
            }
        }

/**
 * Null flags map to false, and null counts map to 0.
 */
internal fun MissionCompletionDto.toDomain(fallbackMissionId: String): ScoutMissionCompletion =
    ScoutMissionCompletion(
        verificationId = verificationId,
        missionId = missionId ?: fallbackMissionId,
        status = status,
        coveragePct = coveragePct ?: 0,
        xpAwarded = xpAwarded ?: 0,
        missionComplete = missionComplete == true,
        duplicate = duplicate == true,
        message = message
    )
