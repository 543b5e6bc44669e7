/*
 * Keeps a single GPS tracking session for the whole process: a snapshot published through a
 * StateFlow, mirrored into shared preferences after each change, plus a per-route CSV file of
 * accepted points. init must run first, because persistence needs the stored context and
 * positionsFile throws without it. start, pause, resume and finish move the status. recordLocation
 * filters each fix by accuracy, jump size and auto-pause state before adding it to the distance
 * and the file. Pause time lives outside the snapshot, in pausedAtMillis and pausedTotalMillis, so
 * elapsedMillis can subtract it, and the two auto-pause timers share state across successive
 * fixes.
 */
package com.lanmevel.app.tracking

import android.content.Context
import android.location.Location
import android.util.Log
import com.lanmevel.app.data.live.LiveTrackingUploader
import com.lanmevel.app.domain.model.TrackingLocation
import com.lanmevel.app.domain.model.TrackingSessionSnapshot
import com.lanmevel.app.domain.model.TrackingStatus
import com.lanmevel.app.domain.model.isPaused
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object TrackingSessionStore {
    private const val TAG = "CheminGps"
    /**
     * A fix whose reported accuracy is worse than this can still move the map but is never added
     * to the track; a fix with no accuracy passes this check.
     */
    private const val MAX_ACCEPTED_ACCURACY_METERS = 60f
    /**
     * A straight-line step from the last accepted point that is longer than this counts as a jump.
     */
    private const val MAX_REASONABLE_STEP_METERS = 200.0
    /**
     * Below this speed a fix can count as still, but only if its step also stays within the
     * estimated noise.
     */
    private const val AUTO_PAUSE_STOP_SPEED_MPS = 0.28
    /**
     * Resuming on speed also needs a step of at least AUTO_PAUSE_MOVE_STEP_METERS; otherwise a
     * resume needs a position change larger than the noise.
     */
    private const val AUTO_PAUSE_RESUME_SPEED_MPS = 0.70
    private const val AUTO_PAUSE_STOP_DURATION_MILLIS = 25_000L
    private const val AUTO_PAUSE_RESUME_DURATION_MILLIS = 5_000L
    /**
     * Lower clamp of the noise estimate, and the value used when no accuracy is known.
     */
    private const val AUTO_PAUSE_STILL_STEP_METERS = 5.0
    private const val AUTO_PAUSE_MOVE_STEP_METERS = 10.0
    private const val AUTO_PAUSE_MAX_NOISE_METERS = 30.0
    /**
     * A fix older than this, or timestamped in the future, is not shown on the map.
     */
    private const val MAX_DISPLAY_LOCATION_AGE_MILLIS = 30_000L
    private const val MAX_DISPLAY_ACCURACY_METERS = 200f

    /**
     * Null until init runs. Until then persist and load do nothing and positionsFile throws.
     */
    private var appContext: Context? = null
    /**
     * Start of the current pause, or null when not paused. It is stored as 0 when null and read
     * back as null.
     */
    private var pausedAtMillis: Long? = null
    /**
     * Total length of finished pauses, which elapsedMillis subtracts. Only start resets it.
     */
    private var pausedTotalMillis: Long = 0L
    /**
     * Time of the first fix in the current run of still-looking fixes. Any fix that does not look
     * still clears it.
     */
    private var stillSinceMillis: Long? = null
    private var movingSinceMillis: Long? = null
    /**
     * Last fix dropped as a jump. The next fix is accepted if it lies within
     * MAX_REASONABLE_STEP_METERS of it, even when it is far from the last accepted point.
     */
    private var rejectedJump: Location? = null

    private val _snapshot = MutableStateFlow(TrackingSessionSnapshot())
    val snapshot: StateFlow<TrackingSessionSnapshot> = _snapshot.asStateFlow()

    /**
     * Only the first call has any effect, so later contexts are ignored and load runs once.
     */
    fun init(context: Context) {
        if (appContext != null) {
            return
        }
        appContext = context.applicationContext
        load()
    }

    /**
     * Resets every pause and auto-pause field, so no state from an earlier session leaks into the
     * new one.
     */
    fun start(routeId: String, routeTitle: String) {
        val now = System.currentTimeMillis()
        pausedAtMillis = null
        pausedTotalMillis = 0L
        stillSinceMillis = null
        movingSinceMillis = null
        rejectedJump = null
        _snapshot.value = TrackingSessionSnapshot(
            routeId = routeId,
            routeTitle = routeTitle,
            status = TrackingStatus.ACTIVE,
            startedAtMillis = now,
            updatedAtMillis = now,
        )
        // writeText truncates the file, so any earlier points stored under the same routeId are
        // lost.
        positionsFile(routeId).writeText("timestamp,latitude,longitude,accuracy,altitude\n")
        persist(_snapshot.value)
        Log.d(TAG, "CREATE_TRACKING_SESSION routeId=$routeId title=$routeTitle sessionStartedAt=$now")
    }

    fun startRecording(activity: String): String {
        // A random UUID makes each recording's route id and CSV file distinct.
        val routeId = "record-${UUID.randomUUID()}"
        start(routeId, "Creation parcours - $activity")
        return routeId
    }

    fun pause() {
        val current = _snapshot.value
        // A manual pause is allowed only from ACTIVE. A second pause, or a pause during an
        // auto-pause, does nothing.
        if (current.status != TrackingStatus.ACTIVE) {
            return
        }
        pauseInternal(
            status = TrackingStatus.MANUAL_PAUSED,
            message = "Pause manuelle.",
        )
    }

    fun resume() {
        val current = _snapshot.value
        // Handles both manual and automatic pauses.
        if (!current.status.isPaused) {
            return
        }
        val now = System.currentTimeMillis()
        // For example, paused at 10_000 and resumed at 16_000 adds 6_000 ms. With no stored pause
        // start it adds 0.
        pausedTotalMillis += max(0L, now - (pausedAtMillis ?: now))
        pausedAtMillis = null
        stillSinceMillis = null
        movingSinceMillis = null
        val next = current.copy(
            status = TrackingStatus.ACTIVE,
            updatedAtMillis = now,
            statusMessage = "Parcours repris.",
        )
        _snapshot.value = next
        persist(next)
    }

    fun finish() {
        val current = _snapshot.value
        val now = System.currentTimeMillis()
        // Runs from any status and freezes elapsedMillis at this moment. Later calls to
        // elapsedMillis in this state no longer see a pause.
        val next = current.copy(
            status = TrackingStatus.FINISHED,
            updatedAtMillis = now,
            elapsedMillis = elapsedMillis(current, now),
        )
        pausedAtMillis = null
        stillSinceMillis = null
        movingSinceMillis = null
        _snapshot.value = next
        persist(next)
    }

    fun recordLocation(location: Location) {
        val current = _snapshot.value
        // Fixes are ignored unless the session is active or auto-paused, so manual pause, finished
        // and not-started sessions drop them.
        if (current.status != TrackingStatus.ACTIVE && current.status != TrackingStatus.AUTO_PAUSED) {
            return
        }
        val routeId = current.routeId
        if (routeId.isNullOrBlank()) {
            return
        }
        // The map position is judged separately from track acceptance, so the map can follow a fix
        // that the track rejects.
        val displayLocation = location.toTrackingLocationIfDisplayable()
        val snapshotForDisplay = displayLocation?.let {
            current.copy(
                updatedAtMillis = System.currentTimeMillis(),
                displayLocation = it,
            )
        } ?: current
        // During an auto-pause a fix only decides whether to resume. If it resumes, the same fix
        // is recorded again through the active path.
        if (current.status == TrackingStatus.AUTO_PAUSED) {
            handleAutoPausedLocation(location, snapshotForDisplay)
            return
        }
        if (location.hasAccuracy() && location.accuracy > MAX_ACCEPTED_ACCURACY_METERS) {
            val next = snapshotForDisplay.copy(
                rejectedPointCount = snapshotForDisplay.rejectedPointCount + 1,
                statusMessage = "En attente d'un GPS plus precis pour enregistrer la trace.",
            )
            _snapshot.value = next
            persist(next)
            location.logLocationDecision(acceptedForMap = displayLocation != null, acceptedForTrack = false)
            return
        }
        val last = snapshotForDisplay.lastLocation
        // Each step is measured from the last accepted point, not from the last fix received.
        val stepMeters = if (last != null) {
            distanceBetween(last.latitude, last.longitude, location.latitude, location.longitude)
        } else {
            0.0
        }
        // This may switch the status to AUTO_PAUSED through pauseInternal, so the flow is read
        // again just below.
        handleAutoPauseCandidate(location, snapshotForDisplay, stepMeters)
        if (_snapshot.value.status == TrackingStatus.AUTO_PAUSED) {
            location.logLocationDecision(acceptedForMap = displayLocation != null, acceptedForTrack = false)
            return
        }
        // A rejected jump leaves lastLocation unchanged, so the next point is still measured from
        // the last accepted one, unless it lies within reach of the rejected one: two fixes that
        // agree after a jump are a real move (signal lost, app restarted), and the track goes on.
        val previousJump = rejectedJump
        // Example: last accepted point A, then fix B 500 m away, which is rejected and stored as
        // rejectedJump. Next, fix C is 50 m from B but 520 m from A, so C is accepted and 520 m is
        // added to the distance.
        if (last != null && stepMeters > MAX_REASONABLE_STEP_METERS && (previousJump == null ||
                distanceBetween(previousJump.latitude, previousJump.longitude, location.latitude, location.longitude) > MAX_REASONABLE_STEP_METERS)
        ) {
            rejectedJump = location
            val next = snapshotForDisplay.copy(
                rejectedPointCount = snapshotForDisplay.rejectedPointCount + 1,
                statusMessage = "Point GPS ignore: saut de ${stepMeters.toInt()} m.",
            )
            _snapshot.value = next
            persist(next)
            location.logLocationDecision(acceptedForMap = displayLocation != null, acceptedForTrack = false)
            return
        }
        // Any accepted point ends the jump sequence.
        rejectedJump = null
        val now = System.currentTimeMillis()
        val accepted = TrackingLocation(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyMeters = if (location.hasAccuracy()) location.accuracy else null,
            altitudeMeters = if (location.hasAltitude()) location.altitude else null,
            timestampMillis = location.time.takeIf { it > 0L } ?: now,
        )
        append(routeId, accepted)
        // Copying from current is enough here, because the fields snapshotForDisplay changed are
        // all set again below.
        val next = current.copy(
            updatedAtMillis = now,
            elapsedMillis = elapsedMillis(current, now),
            distanceMeters = snapshotForDisplay.distanceMeters + stepMeters,
            acceptedPointCount = snapshotForDisplay.acceptedPointCount + 1,
            lastLocation = accepted,
            displayLocation = accepted,
            statusMessage = null,
        )
        _snapshot.value = next
        persist(next)
        // Only points that reach the track are passed to the uploader.
        LiveTrackingUploader.onAcceptedLocation(
            location = accepted,
            distanceMeters = next.distanceMeters,
            statusLabel = null,
        )
        location.logLocationDecision(acceptedForMap = true, acceptedForTrack = true)
    }

    /**
     * Works in any status and only counts a rejection when asked to.
     */
    fun updateIssue(message: String, rejected: Boolean = false) {
        val current = _snapshot.value
        val next = current.copy(
            updatedAtMillis = System.currentTimeMillis(),
            rejectedPointCount = current.rejectedPointCount + if (rejected) 1 else 0,
            statusMessage = message,
        )
        _snapshot.value = next
        persist(next)
    }

    fun recordIncidentReport() {
        val current = _snapshot.value
        val next = current.copy(
            updatedAtMillis = System.currentTimeMillis(),
            incidentReportsCount = current.incidentReportsCount + 1,
        )
        _snapshot.value = next
        persist(next)
    }

    /**
     * Example: started at 0, now 100_000, pausedTotal 20_000, paused since 90_000. The result is
     * 100_000 − 20_000 − 10_000 = 70_000.
     */
    private fun elapsedMillis(snapshot: TrackingSessionSnapshot, now: Long): Long {
        val startedAt = snapshot.startedAtMillis ?: return 0L
        val currentPause = if (snapshot.status.isPaused) {
            max(0L, now - (pausedAtMillis ?: now))
        } else {
            0L
        }
        // The clamp keeps the result at zero or above if the clock goes backwards.
        return max(0L, now - startedAt - pausedTotalMillis - currentPause)
    }

    /**
     * Rows follow the header written by start. A missing accuracy is written as -1 and a missing
     * altitude as an empty field, and readLocations turns both back into null.
     */
    private fun append(routeId: String, location: TrackingLocation) {
        val file = positionsFile(routeId)
        file.appendText(
            String.format(
                Locale.US,
                "%d,%.7f,%.7f,%.1f,%s\n",
                location.timestampMillis,
                location.latitude,
                location.longitude,
                location.accuracyMeters ?: -1f,
                location.altitudeMeters?.let { String.format(Locale.US, "%.1f", it) }.orEmpty(),
            ),
        )
    }

    /**
     * Skips the header line and drops any line with fewer than five fields or with a bad timestamp
     * or coordinate.
     */
    fun readLocations(routeId: String): List<TrackingLocation> {
        val file = positionsFile(routeId)
        if (!file.exists()) {
            return emptyList()
        }
        return file.readLines()
            .drop(1)
            .mapNotNull { line ->
                val parts = line.split(',')
                if (parts.size < 5) {
                    return@mapNotNull null
                }
                TrackingLocation(
                    timestampMillis = parts[0].toLongOrNull() ?: return@mapNotNull null,
                    latitude = parts[1].toDoubleOrNull() ?: return@mapNotNull null,
                    longitude = parts[2].toDoubleOrNull() ?: return@mapNotNull null,
                    accuracyMeters = parts[3].toFloatOrNull()?.takeIf { it >= 0f },
                    altitudeMeters = parts[4].toDoubleOrNull(),
                )
            }
    }

    fun deleteLocations(routeId: String) {
        // Any failure is swallowed, including the throw from positionsFile before init.
        runCatching { positionsFile(routeId).delete() }
    }

    /**
     * The status message and the locations are not stored. Null times are written as 0, and
     * distance is narrowed to Float. apply writes asynchronously.
     */
    private fun persist(snapshot: TrackingSessionSnapshot) {
        val context = appContext ?: return
        context.getSharedPreferences("tracking-session", Context.MODE_PRIVATE)
            .edit()
            .putString("routeId", snapshot.routeId)
            .putString("routeTitle", snapshot.routeTitle)
            .putString("status", snapshot.status.name)
            .putLong("startedAtMillis", snapshot.startedAtMillis ?: 0L)
            .putLong("updatedAtMillis", snapshot.updatedAtMillis ?: 0L)
            .putLong("elapsedMillis", snapshot.elapsedMillis)
            .putLong("pausedAtMillis", pausedAtMillis ?: 0L)
            .putLong("pausedTotalMillis", pausedTotalMillis)
            .putFloat("distanceMeters", snapshot.distanceMeters.toFloat())
            .putInt("acceptedPointCount", snapshot.acceptedPointCount)
            .putInt("rejectedPointCount", snapshot.rejectedPointCount)
            .putInt("incidentReportsCount", snapshot.incidentReportsCount)
            .apply()
    }

    private fun load() {
        val context = appContext ?: return
        val prefs = context.getSharedPreferences("tracking-session", Context.MODE_PRIVATE)
        // An unknown or missing status name falls back to NOT_STARTED instead of failing.
        val status = runCatching {
            TrackingStatus.valueOf(prefs.getString("status", TrackingStatus.NOT_STARTED.name) ?: TrackingStatus.NOT_STARTED.name)
        }.getOrDefault(TrackingStatus.NOT_STARTED)
        pausedAtMillis = prefs.getLong("pausedAtMillis", 0L).takeIf { it > 0L }
        pausedTotalMillis = prefs.getLong("pausedTotalMillis", 0L).coerceAtLeast(0L)
        // A paused session saved without a pause start uses its last update time, so the time
        // since then still counts as paused.
        if (status.isPaused && pausedAtMillis == null) {
            pausedAtMillis = prefs.getLong("updatedAtMillis", 0L).takeIf { it > 0L }
        }
        val routeId = prefs.getString("routeId", null)
        // The last CSV row becomes lastLocation, so the step measured after a restart continues
        // from the last accepted point.
        val lastRecordedLocation = if (!routeId.isNullOrBlank()) {
            readLocations(routeId).lastOrNull()
        } else {
            null
        }
        _snapshot.value = TrackingSessionSnapshot(
            routeId = routeId,
            routeTitle = prefs.getString("routeTitle", null),
            startedAtMillis = prefs.getLong("startedAtMillis", 0L).takeIf { it > 0L },
            updatedAtMillis = prefs.getLong("updatedAtMillis", 0L).takeIf { it > 0L },
            elapsedMillis = prefs.getLong("elapsedMillis", 0L),
            status = status,
            lastLocation = lastRecordedLocation,
            displayLocation = lastRecordedLocation,
            distanceMeters = prefs.getFloat("distanceMeters", 0f).toDouble(),
            acceptedPointCount = prefs.getInt("acceptedPointCount", 0),
            rejectedPointCount = prefs.getInt("rejectedPointCount", 0),
            incidentReportsCount = prefs.getInt("incidentReportsCount", 0),
        )
    }

    private fun positionsFile(routeId: String): File {
        val context = appContext ?: error("TrackingSessionStore is not initialized")
        // mkdirs runs on every call, so the directory exists before any read or write.
        return File(File(context.filesDir, "tracking-sessions").also(File::mkdirs), "route-$routeId-active.csv")
    }

    private fun distanceBetween(startLat: Double, startLng: Double, endLat: Double, endLng: Double): Double {
        val result = FloatArray(1)
        // Android's Location.distanceBetween writes the distance in meters into result[0].
        Location.distanceBetween(startLat, startLng, endLat, endLng, result)
        return result[0].toDouble()
    }

    private fun Location.toTrackingLocationIfDisplayable(): TrackingLocation? {
        val now = System.currentTimeMillis()
        val ageMillis = now - time
        // The age must be between 0 and 30 s. A future timestamp gives a negative age and is
        // rejected.
        val isFresh = time > 0L && ageMillis in 0L..MAX_DISPLAY_LOCATION_AGE_MILLIS
        // Exactly (0, 0) is treated as having no position.
        val hasUsefulCoordinates = latitude != 0.0 || longitude != 0.0
        val hasUsefulAccuracy = !hasAccuracy() || accuracy <= MAX_DISPLAY_ACCURACY_METERS
        return if (isFresh && hasUsefulCoordinates && hasUsefulAccuracy) {
            TrackingLocation(
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = if (hasAccuracy()) accuracy else null,
                altitudeMeters = if (hasAltitude()) altitude else null,
                timestampMillis = time,
            )
        } else {
            null
        }
    }

    private fun Location.logLocationDecision(acceptedForMap: Boolean, acceptedForTrack: Boolean) {
        // Truncated to tenths of a second: 1_234 ms gives 12 / 10.0 = 1.2.
        val ageSeconds = ((System.currentTimeMillis() - time).coerceAtLeast(0L) / 100L) / 10.0
        val accuracyLog = if (hasAccuracy()) "${accuracy.toInt()}m" else "unknown"
        Log.d(
            TAG,
            "Location received: provider=$provider accuracy=$accuracyLog age=${ageSeconds}s map=$acceptedForMap track=$acceptedForTrack",
        )
    }

    private fun pauseInternal(status: TrackingStatus, message: String) {
        val current = _snapshot.value
        // This repeats pause's own check because handleAutoPauseCandidate calls it directly.
        if (current.status != TrackingStatus.ACTIVE) {
            return
        }
        val now = System.currentTimeMillis()
        pausedAtMillis = now
        stillSinceMillis = null
        movingSinceMillis = null
        // elapsedMillis sees the ACTIVE status here, so no current pause is subtracted yet.
        val next = current.copy(
            status = status,
            updatedAtMillis = now,
            elapsedMillis = elapsedMillis(current, now),
            statusMessage = message,
        )
        _snapshot.value = next
        persist(next)
    }

    private fun handleAutoPauseCandidate(
        location: Location,
        snapshot: TrackingSessionSnapshot,
        stepMeters: Double,
    ) {
        val now = System.currentTimeMillis()
        val speed = if (location.hasSpeed()) location.speed.toDouble() else null
        val noiseMeters = locationNoiseMeters(location, snapshot.lastLocation)
        val appearsStill = when {
            // With speed, a fix must be slow and must also have moved no more than the noise.
            // Without speed, only the step counts. The first point, with no lastLocation, never
            // looks still.
            speed != null -> speed < AUTO_PAUSE_STOP_SPEED_MPS && stepMeters <= noiseMeters
            snapshot.lastLocation != null -> stepMeters <= noiseMeters
            else -> false
        }
        if (!appearsStill) {
            stillSinceMillis = null
            return
        }
        // The timer starts at the first still fix. The pause fires once 25 s of consecutive still
        // fixes have passed.
        val since = stillSinceMillis ?: now.also { stillSinceMillis = it }
        if (now - since >= AUTO_PAUSE_STOP_DURATION_MILLIS) {
            pauseInternal(
                status = TrackingStatus.AUTO_PAUSED,
                message = "Pause automatique. Reprise des que vous repartez.",
            )
        }
    }

    private fun handleAutoPausedLocation(location: Location, snapshot: TrackingSessionSnapshot) {
        val last = snapshot.lastLocation
        // The step runs from the last point accepted before the pause, so slow drift adds up until
        // it passes the threshold.
        val stepMeters = if (last != null) {
            distanceBetween(last.latitude, last.longitude, location.latitude, location.longitude)
        } else {
            0.0
        }
        val speed = if (location.hasSpeed()) location.speed.toDouble() else null
        val noiseMeters = locationNoiseMeters(location, last)
        val appearsWalking = speed != null && speed > AUTO_PAUSE_RESUME_SPEED_MPS && stepMeters >= AUTO_PAUSE_MOVE_STEP_METERS
        // Example: with a noise of 10 m, a step of at least 13.5 m counts as a change of position.
        val changedPosition = stepMeters >= (1.35 * noiseMeters)
        val moving = appearsWalking || changedPosition
        val now = System.currentTimeMillis()
        val nextSnapshot = snapshot.copy(
            updatedAtMillis = now,
            displayLocation = location.toTrackingLocationIfDisplayable() ?: snapshot.displayLocation,
        )
        if (!moving) {
            movingSinceMillis = null
            // Staying still also clears the resume timer, so movement must be continuous for the
            // full duration.
            _snapshot.value = nextSnapshot.copy(
                statusMessage = "Pause automatique. Reprise des que vous repartez.",
            )
            persist(_snapshot.value)
            location.logLocationDecision(acceptedForMap = nextSnapshot.displayLocation != null, acceptedForTrack = false)
            return
        }
        // Resume only once movement has lasted long enough
        val since = movingSinceMillis ?: now.also { movingSinceMillis = it }
        if (now - since < AUTO_PAUSE_RESUME_DURATION_MILLIS) {
            _snapshot.value = nextSnapshot
            persist(nextSnapshot)
            location.logLocationDecision(acceptedForMap = nextSnapshot.displayLocation != null, acceptedForTrack = false)
            return
        }
        // resume clears the timers and returns the status to ACTIVE. recordLocation then runs the
        // normal checks, so this fix can still be dropped as a jump or for poor accuracy.
        resume()
        recordLocation(location)
    }

    // Estimated GPS noise: mean of the current and previous accuracies, clamped
    private fun locationNoiseMeters(location: Location, last: TrackingLocation?): Double {
        // Example: accuracies of 8 and 20 give 14. Accuracies of 2 and 3 give 2.5, clamped up to
        // 5. With no accuracy, the empty average is NaN and the result is 5.
        val candidates = listOfNotNull(
            if (location.hasAccuracy()) location.accuracy.toDouble() else null,
            last?.accuracyMeters?.toDouble(),
        )
        return candidates.average().takeIf { !it.isNaN() }?.coerceIn(AUTO_PAUSE_STILL_STEP_METERS, AUTO_PAUSE_MAX_NOISE_METERS)
            ?: AUTO_PAUSE_STILL_STEP_METERS
    }
}
