/*
 * Keeps the list of recorded and imported route drafts as JSON in shared preferences and mirrors
 * that list in the drafts StateFlow. init must run before drafts shows the stored list, and every
 * change goes through saveAll, which persists the list and then publishes it. saveFinishedSession
 * builds a draft from TrackingSessionStore's current snapshot and stored locations, importGpx
 * builds one from a parsed GPX file, and both hand it to upsert. Each change reloads from
 * preferences rather than reading the StateFlow, so the stored list is the base of every write.
 */
package com.lanmevel.app.data.recording

import android.content.Context
import android.location.Location
import android.net.Uri
import android.provider.OpenableColumns
import com.lanmevel.app.data.gpx.GpxParser
import com.lanmevel.app.domain.model.RecordedRouteDraft
import com.lanmevel.app.domain.model.TrackingLocation
import com.lanmevel.app.tracking.TrackingSessionStore
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object RecordedRouteDraftStore {
    private const val PREFS_NAME = "recorded-route-drafts"
    private const val KEY_DRAFTS = "drafts"
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val listType = Types.newParameterizedType(List::class.java, RecordedRouteDraft::class.java)
    private val adapter = moshi.adapter<List<RecordedRouteDraft>>(listType)
    /**
     * Stays empty until init or a write loads the stored list.
     */
    private val _drafts = MutableStateFlow<List<RecordedRouteDraft>>(emptyList())
    val drafts: StateFlow<List<RecordedRouteDraft>> = _drafts.asStateFlow()

    fun init(context: Context) {
        _drafts.value = load(context)
    }

    /**
     * Returns null and saves nothing when the snapshot has no route id, the id lacks the record-
     * prefix, or fewer than two locations are stored for it.
     */
    fun saveFinishedSession(context: Context, activity: String): RecordedRouteDraft? {
        val snapshot = TrackingSessionStore.snapshot.value
        val routeId = snapshot.routeId ?: return null
        if (!routeId.startsWith("record-")) return null
        val points = TrackingSessionStore.readLocations(routeId)
        if (points.size < 2) return null
        // Start falls back to the first point's timestamp and finish to the current time when the
        // snapshot lacks them. Distance and elapsed time come from the snapshot, while elevation
        // gain is recomputed from the points.
        val draft = RecordedRouteDraft(
            id = routeId,
            title = "",
            activity = activity,
            "",
            "",
            "",
            "",
            "",
            "France",
            "",
            createdAtMillis = System.currentTimeMillis(),
            startedAtMillis = snapshot.startedAtMillis ?: points.first().timestampMillis,
            finishedAtMillis = snapshot.updatedAtMillis ?: System.currentTimeMillis(),
            elapsedMillis = snapshot.elapsedMillis,
            distanceMeters = snapshot.distanceMeters,
            elevationGainMeters = points.elevationGain(),
            points = points
        )
        upsert(context, draft)
        return draft
    }

    /**
     * Returns null when openInputStream gives no stream, which yields an empty list, or when the
     * file holds fewer than two points.
     */
    fun importGpx(context: Context, uri: Uri, activity: String): RecordedRouteDraft? {
        val points = context.contentResolver.openInputStream(uri)?.use { input ->
            GpxParser().parse(input)
        } ?: emptyList()
        if (points.size < 2) return null
        val now = System.currentTimeMillis()
        // Imported points carry no timing, so space them one second apart
        val timed = points.mapIndexed { index, point ->
            TrackingLocation(
                latitude = point.latitude,
                longitude = point.longitude,
                accuracyMeters = null,
                altitudeMeters = point.altitudeMeters,
                timestampMillis = now + index * 1000L
            )
        }
        // The title is the file's display name without its last extension, so morning.ride.gpx
        // gives morning.ride. A missing or blank name leaves the title empty. Elapsed time is
        // zero, and distance is summed from the points.
        val draft = RecordedRouteDraft(
            id = "import-$now",
            title = displayName(context, uri)?.substringBeforeLast(".")?.takeIf { it.isNotBlank() }.orEmpty(),
            activity = activity,
            "",
            "",
            "",
            "",
            "",
            "France",
            "",
            createdAtMillis = now,
            startedAtMillis = now,
            finishedAtMillis = now,
            elapsedMillis = 0L,
            distanceMeters = timed.distanceMeters(),
            elevationGainMeters = timed.elevationGain(),
            points = timed,
            countsAsActivity = false
        )
        upsert(context, draft)
        return draft
    }

    fun upsert(context: Context, draft: RecordedRouteDraft) {
        // Dropping any draft with the same id before appending keeps ids unique. The result is
        // then sorted newest first by createdAtMillis.
        val updated = load(context).filterNot { it.id == draft.id } + draft
        saveAll(context, updated.sortedByDescending { it.createdAtMillis })
    }

    /**
     * An unknown id leaves every draft as it was, but the list is still rewritten.
     */
    fun markSubmitted(context: Context, draftId: String, postId: Int) {
        saveAll(
            context,
            load(context).map { draft ->
                if (draft.id == draftId) draft.copy(submittedPostId = postId) else draft
            }
        )
    }

    fun delete(context: Context, draftId: String) {
        saveAll(context, load(context).filterNot { it.id == draftId })
        // Also clears the locations that TrackingSessionStore holds under the same id.
        TrackingSessionStore.deleteLocations(draftId)
    }

    private fun load(context: Context): List<RecordedRouteDraft> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key reads as an empty array. Malformed JSON also yields an empty list, because
        // runCatching turns a parse failure into emptyList.
        val raw = prefs.getString(KEY_DRAFTS, "[]") ?: "[]"
        return runCatching { adapter.fromJson(raw).orEmpty().map { it.normalized() } }.getOrDefault(emptyList())
    }

    // Imported routes never count as activities
    private fun RecordedRouteDraft.normalized(): RecordedRouteDraft =
        if (id.startsWith("import-") && countsAsActivity) copy(countsAsActivity = false) else this

    private fun saveAll(context: Context, drafts: List<RecordedRouteDraft>) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_DRAFTS, adapter.toJson(drafts))
            .apply()
        // apply writes to disk asynchronously, while the StateFlow is updated at once.
        _drafts.value = drafts
    }

    /**
     * Returns null when the first point has no altitude. Later points without an altitude are
     * skipped.
     */
    private fun List<TrackingLocation>.elevationGain(): Double? {
        var total = 0.0
        var previous = firstOrNull()?.altitudeMeters ?: return null
        drop(1).forEach { point ->
            val altitude = point.altitudeMeters ?: return@forEach
            val delta = altitude - previous
            // Climbs of 3 m or less are treated as altitude noise
            if (delta > 3.0) total += delta
            // The baseline stays through small climbs and moves once one is counted or on a descent,
            // so 100, 102, 106 gains 6 and steady climbs in steps of 3 m or less add up.
            if (delta > 3.0 || delta < 0.0) previous = altitude
        }
        // A track with no counted climb returns null, not zero. For 100, 99, 101, the descent
        // moves the baseline to 99, and the 2 m rise is treated as noise.
        return total.takeIf { it > 0.0 }
    }

    private fun List<TrackingLocation>.distanceMeters(): Double {
        var total = 0.0
        // A single buffer is reused, and distanceBetween writes each leg's length in meters into
        // results[0].
        val results = FloatArray(1)
        zipWithNext().forEach { (from, to) ->
            Location.distanceBetween(
                from.latitude,
                from.longitude,
                to.latitude,
                to.longitude,
                results
            )
            total += results[0]
        }
        return total
    }

    private fun displayName(context: Context, uri: Uri): String? {
        // Returns null when the query gives no cursor or no row. The only requested column is read
        // at index 0.
        return context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    }
}
