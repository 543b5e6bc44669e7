/*
 * Checks drafts kept on the phone. A finished recording and imported GPX files become drafts that
 * can be renamed, marked submitted, reloaded from storage and deleted. A draft is then proposed:
 * it is compared with catalogue routes by geometry and is sent only when the user is signed in
 * and, for a close match, has acknowledged the duplicate. setUp initialises the auth, feature,
 * tracking and draft stores and signs out, so each test starts without a user.
 */
package com.lanmevel.app.record

import android.content.Context
import android.location.Location
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.AppRule
import com.lanmevel.app.data.auth.AuthRepository
import com.lanmevel.app.data.auth.AuthSessionStore
import com.lanmevel.app.data.entitlements.FeatureAccess
import com.lanmevel.app.data.recording.RecordedRouteDraftStore
import com.lanmevel.app.data.recording.RouteDuplicateException
import com.lanmevel.app.data.recording.RouteProposalRepository
import com.lanmevel.app.tracking.TrackingSessionStore
import com.lanmevel.stubs.Proposals
import com.lanmevel.stubs.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.HttpException

/** Drafts kept on the phone, and the duplicate check and proposal they go through. */
@RunWith(AndroidJUnit4::class)
class RecordDataTest {
    @get:Rule
    val app = AppRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        AuthSessionStore.init(context)
        FeatureAccess.init(context)
        AuthSessionStore.clear()
        TrackingSessionStore.init(context)
        RecordedRouteDraftStore.init(context)
    }

    /**
     * Writes the text to a cache file and returns that file's URI, the form importGpx reads.
     */
    private fun gpxUri(name: String, text: String) = Uri.fromFile(File(context.cacheDir, name).apply { writeText(text) })

    /**
     * Imports the server's GPX of route 250 and renames it, giving a draft whose geometry matches
     * the catalogue route.
     */
    private fun boisvinet() = RecordedRouteDraftStore.importGpx(
        context, gpxUri("boisvinet.gpx", File(StubServer.dataDir, "gpx/boucle-du-boisvinet.gpx").readText()), "Randonnee",
    )!!.copy(title = "Tour du Boisvinet")

    @Test
    fun recordedSessionAndImportedGpxBecomeDraftsThatCanBeEditedSubmittedAndDeleted() {
        // startRecording returns the id the saved draft takes; three fixes 40 m apart northward,
        // at 111,195 m per degree, make 80 m.
        val routeId = TrackingSessionStore.startRecording("VTT")
        listOf(0.0, 40.0, 80.0).forEach { north ->
            TrackingSessionStore.recordLocation(Location("gps").apply {
                latitude = 45.0 + north / 111_195.0; longitude = 5.0; accuracy = 8f; time = System.currentTimeMillis()
            })
        }
        TrackingSessionStore.finish()
        val recorded = RecordedRouteDraftStore.saveFinishedSession(context, "VTT")!!
        assertEquals(routeId, recorded.id)
        assertEquals(80.0, recorded.distanceMeters, 1.0)
        // A recorded session counts as an activity, while an imported file does not.
        assertTrue(recorded.countsAsActivity)

        // Six points 0.001 degree apart in latitude, whose elevations rise by 2, 4 and 4, fall by
        // 2, then rise by 4.5.
        val steps = listOf(100.0, 102.0, 106.0, 110.0, 108.0, 112.5).mapIndexed { i, ele ->
            "<trkpt lat=\"45.${100 + i}\" lon=\"5.2\"><ele>$ele</ele></trkpt>"
        }
        // From 100 the 2 m step is held until the climb reaches 110, giving 10; after the dip to
        // 108, the rise to 112.5 gives 4.5.
        val imported = RecordedRouteDraftStore.importGpx(context, gpxUri("steps.gpx", "<gpx><trk><trkseg>${steps.joinToString("")}</trkseg></trk></gpx>"), "Marche")!!
        // Climbs of 3 m or less are noise until they add up: 10 + 4.5.
        assertEquals(14.5, imported.elevationGainMeters!!, 0.01)
        assertFalse(imported.countsAsActivity)
        // A file with a single point yields no draft.
        assertNull(RecordedRouteDraftStore.importGpx(context, gpxUri("one.gpx", "<gpx><trkpt lat=\"45\" lon=\"5\"/></gpx>"), "Marche"))

        RecordedRouteDraftStore.upsert(context, recorded.copy(title = "Crete des Aigles"))
        RecordedRouteDraftStore.markSubmitted(context, recorded.id, 42)
        // init reloads the drafts from storage, so the new title and the post id 42 read here were
        // saved, not only kept in memory.
        RecordedRouteDraftStore.init(context)
        val reloaded = RecordedRouteDraftStore.drafts.value.single { it.id == recorded.id }
        assertEquals("Crete des Aigles", reloaded.title)
        assertEquals(42, reloaded.submittedPostId)
        // Deleting a draft also removes the locations recorded under its id.
        RecordedRouteDraftStore.delete(context, recorded.id)
        assertTrue(RecordedRouteDraftStore.drafts.value.none { it.id == recorded.id })
        assertTrue(TrackingSessionStore.readLocations(recorded.id).isEmpty())
    }

    @Test
    fun duplicatesAreFoundFromGeometryAndProposalNeedsLoginAndAcknowledgement() = runBlocking {
        val copy = boisvinet()
        // Every point moved 0.5 degree south, about 55 km, leaves no catalogue route close enough.
        val elsewhere = copy.copy(id = "import-elsewhere", points = copy.points.map { it.copy(latitude = it.latitude - 0.5) })
        assertTrue(RouteProposalRepository.duplicateCandidates(elsewhere).isEmpty())
        // Proposing while signed out fails with HTTP 401.
        assertEquals(401, runCatching { RouteProposalRepository.propose(context, copy) }.exceptionOrNull().let { (it as HttpException).code() })

        val name = "scout" + System.nanoTime() % 1_000_000
        AuthRepository.register(name, "$name@example.org", "sentier42", context)
        // Once signed in, the copy finds Boucle du Boisvinet first, flagged for a nearby start and
        // a similar distance.
        val candidates = RouteProposalRepository.duplicateCandidates(copy)
        assertEquals("Boucle du Boisvinet", candidates.first().title)
        assertTrue(candidates.first().signals.containsAll(listOf("depart_proche", "distance_similaire")))

        val photo = Uri.fromFile(File(context.cacheDir, "view.jpg").apply { writeBytes(byteArrayOf(9, 9)) })
        // Without duplicateAck the proposal is refused with RouteDuplicateException, and its top
        // candidate scores at or above Proposals.BLOCKING_SCORE.
        val refused = runCatching { RouteProposalRepository.propose(context, copy.copy(photoUris = listOf(photo.toString()))) }.exceptionOrNull()
        assertTrue((refused as RouteDuplicateException).candidates.first().score >= Proposals.BLOCKING_SCORE)

        // With the acknowledgement the proposal is stored as pending, with one photo attachment
        // and as many track points as the draft.
        val sent = RouteProposalRepository.propose(context, copy.copy(photoUris = listOf(photo.toString()), duplicateAck = true))
        assertEquals("pending", sent.status)
        assertFalse(sent.idempotent)
        val stored = Proposals.items.single { it.id == sent.id }
        assertEquals(1, (stored.body["photo_attachment_ids"] as List<*>).size)
        assertEquals(copy.points.size, stored.track.size)
        // Sending the same draft again, this time without the photo, comes back idempotent instead
        // of creating a second proposal.
        assertTrue(RouteProposalRepository.propose(context, copy.copy(duplicateAck = true)).idempotent)
    }
}
