package com.lanmevel.app.data.missions

import com.lanmevel.app.data.remote.MissionCompleteRequestDto
import com.lanmevel.app.data.remote.MissionStartRequestDto
import com.lanmevel.app.data.remote.NetworkClient
import com.lanmevel.app.domain.model.ScoutMission
import com.lanmevel.app.domain.model.ScoutMissionCompletion
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MissionRepository {
    suspend fun nearby(latitude: Double? = null, longitude: Double? = null): Result<List<ScoutMission>> {
        return apiResult {
            // A missing item list counts as empty, and entries that fail conversion are dropped
            // instead of failing the whole result.
            NetworkClient.missionApi.nearby(latitude, longitude, 25.0, 20)
                .items.orEmpty().mapNotNull { it.toDomainOrNull() }
        }
    }

    suspend fun start(missionId: String): Result<ScoutMission> = apiResult {
        // Each call builds a new request key from the mission id and a random UUID, so two calls
        // never share a key.
        val response = NetworkClient.missionApi.start(
            missionId,
            MissionStartRequestDto("mission-start-$missionId-${UUID.randomUUID()}")
        )
        // A missing or unconvertible mission becomes a failed Result through the thrown error.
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
        // The response body is discarded; only success or failure reaches the caller.
        Unit
    }

    // Runs the call on the IO dispatcher and wraps any thrown error in a failed Result.
    private suspend fun <T> apiResult(block: suspend () -> T): Result<T> = withContext(Dispatchers.IO) {
        runCatching { block() }
    }
}
