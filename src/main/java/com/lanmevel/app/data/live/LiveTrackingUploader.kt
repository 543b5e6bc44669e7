/*
 * Forwards accepted location fixes to LiveRepository while a live session is active. Uploads are
 * throttled so one happens only once 15 seconds have passed or the position has moved 25 metres
 * since the last upload. They run on a shared IO scope whose SupervisorJob keeps one failed launch
 * from cancelling the others. The throttle state lives in this object, and finish does not reset
 * it.
 */
package com.lanmevel.app.data.live

import android.location.Location
import com.lanmevel.app.domain.model.TrackingLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object LiveTrackingUploader {
    private const val MIN_INTERVAL_MILLIS = 15_000L
    private const val MIN_DISTANCE_METERS = 25.0

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var lastSentAtMillis = 0L
    private var lastSentLocation: TrackingLocation? = null

    fun onAcceptedLocation(
        location: TrackingLocation,
        distanceMeters: Double,
        statusLabel: String?
    ) {
        if (!LiveSessionStore.snapshot.value.isActive) return

        val now = System.currentTimeMillis()
        // With no earlier upload, movement counts as infinite, so the first fix always passes the
        // throttle.
        val moved = lastSentLocation?.let {
            distanceBetween(it.latitude, it.longitude, location.latitude, location.longitude)
        } ?: Double.MAX_VALUE
        val enoughDelay = now - lastSentAtMillis >= MIN_INTERVAL_MILLIS
        val enoughMovement = moved >= MIN_DISTANCE_METERS
        if (!enoughDelay && !enoughMovement) return

        // These are set before the upload starts, so a failed send still counts toward the
        // throttle.
        lastSentAtMillis = now
        lastSentLocation = location
        scope.launch {
            runCatching {
                LiveRepository.sendPosition(location, distanceMeters, statusLabel)
            }
        }
    }

    fun finish() {
        if (!LiveSessionStore.snapshot.value.isActive) return
        scope.launch {
            LiveRepository.finish()
        }
    }

    private fun distanceBetween(
        startLat: Double,
        startLng: Double,
        endLat: Double,
        endLng: Double
    ): Double = FloatArray(1).also { result ->
        Location.distanceBetween(startLat, startLng, endLat, endLng, result)
    }[0].toDouble()
}
