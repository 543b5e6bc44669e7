/*
 * Sends live-sharing requests through `NetworkClient.liveApi` and records each response in
 * LiveSessionStore. `create` has to come first, since the other calls read the session ID from the
 * store's snapshot and return without a request when there is none. Errors from `create` and
 * `sendPosition` reach the caller. `finish` and `revoke` discard request failures, and `revoke`
 * clears the local session regardless.
 */
package com.lanmevel.app.data.live

import android.os.Build
import com.lanmevel.app.data.remote.LiveCreateRequestDto
import com.lanmevel.app.data.remote.LivePositionRequestDto
import com.lanmevel.app.data.remote.NetworkClient
import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.domain.model.TrackingLocation

object LiveRepository {

    suspend fun create(route: Route, selectedContactCount: Int): LiveSessionSnapshot {
        val response = NetworkClient.liveApi.create(
            LiveCreateRequestDto(
                route.id.toIntOrNull(),
                false,
                deviceName(),
                "private_link",
                "trusted_contacts",
                false
            )
        )

        LiveSessionStore.save(
            response = response,
            selectedContactCount = selectedContactCount,
            routeId = route.id,
            routeTitle = route.title
        )

        // Returns the snapshot the store publishes after `save`, rather than building one from the
        // response.
        return LiveSessionStore.snapshot.value
    }

    suspend fun sendPosition(
        location: TrackingLocation,
        distanceTravelledMeters: Double,
        routeStatus: String?
    ) {
        val sessionId = LiveSessionStore.snapshot.value.sessionId ?: return

        val response = NetworkClient.liveApi.sendPosition(
            id = sessionId,
            request = LivePositionRequestDto(
                lat = location.latitude,
                lng = location.longitude,
                accuracy = location.accuracyMeters,
                timestamp = location.timestampMillis,
                distanceTravelled = distanceTravelledMeters,
                batteryLevel = null,
                statusLabel = routeStatus
            )
        )

        LiveSessionStore.updateStatus(response)
    }

    suspend fun finish() {
        val sessionId = LiveSessionStore.snapshot.value.sessionId ?: return

        // A failed request is swallowed and the stored status stays as it was.
        runCatching {
            LiveSessionStore.updateStatus(NetworkClient.liveApi.finish(sessionId))
        }
    }

    suspend fun revoke() {
        val sessionId = LiveSessionStore.snapshot.value.sessionId ?: return

        runCatching {
            LiveSessionStore.updateStatus(NetworkClient.liveApi.revoke(sessionId))
        }
        // This runs after the guarded request, so the local session is dropped even if revoking on
        // the server failed.
        LiveSessionStore.clear()
    }

    private fun deviceName(): String {
        // Null or blank parts are skipped. For example, "Maker" and " X1 " give "Maker X1", and
        // two blanks give "Android".
        return listOf(Build.MANUFACTURER, Build.MODEL)
            .mapNotNull { it?.trim()?.takeIf(String::isNotBlank) }
            .joinToString(" ")
            .ifBlank { "Android" }
    }
}
