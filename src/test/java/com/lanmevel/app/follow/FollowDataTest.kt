/*
 * Exercises the data jobs behind following a route against StubServer: completions queued while
 * signed out and uploaded on sign-in, incidents reported offline and online, then synced,
 * confirmed and resolved, a live link fed with positions then finished and revoked, the
 * trusted-contact limits, and two drawings checked pixel by pixel. setUp leaves every test signed
 * out, and signIn registers a fresh account when one is needed. Where a test stops the server, it
 * restarts it in a finally block so that later steps and tests still reach it.
 */
package com.lanmevel.app.follow

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.view.View
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.AppRule
import com.lanmevel.app.data.auth.AuthRepository
import com.lanmevel.app.data.auth.AuthSessionStore
import com.lanmevel.app.data.completions.CompletionRepository
import com.lanmevel.app.data.completions.CompletionSyncStatus
import com.lanmevel.app.data.entitlements.FeatureAccess
import com.lanmevel.app.data.incidents.IncidentRepository
import com.lanmevel.app.data.live.LiveRepository
import com.lanmevel.app.data.live.LiveSessionStore
import com.lanmevel.app.data.live.LiveTrackingUploader
import com.lanmevel.app.data.trusted.ContactSaveResult
import com.lanmevel.app.data.trusted.TrustedContactStore
import com.lanmevel.app.domain.model.ActivityType
import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.domain.model.RouteLocation
import com.lanmevel.app.domain.model.RouteOrigin
import com.lanmevel.app.domain.model.TrackingLocation
import com.lanmevel.app.domain.model.TrackingSessionSnapshot
import com.lanmevel.app.domain.model.TrackingStatus
import com.lanmevel.app.ui.components.ActivityShareCardRenderer
import com.lanmevel.app.ui.components.ActivityShareData
import com.lanmevel.app.ui.components.ActivityShareFormat
import com.lanmevel.app.ui.components.ActivityShareStyle
import com.lanmevel.app.ui.components.UserNavigationOverlay
import com.lanmevel.stubs.Completions
import com.lanmevel.stubs.Live
import com.lanmevel.stubs.StubServer
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.robolectric.annotation.GraphicsMode

/** The data jobs behind following a route: completion, incidents, live link, trusted contacts. */
@RunWith(AndroidJUnit4::class)
class FollowDataTest {
    @get:Rule
    val app = AppRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Route 250 starts at 47.7512, 1.6489, and its 8.8 is the length completion coverage is
     * measured against: 4,200 m over 8.8 km is 47.7 %, asserted below as 47.
     */
    private val route = Route(
        "250", "Boucle du Boisvinet", null, null, RouteOrigin.LanmeVel, null, null,
        RouteLocation(null, null, null, null, null, 47.7512, 1.6489), 8.8, 71, null, listOf(ActivityType.Hiking),
        emptyList(), null, null, null, null, null, null, null, null,
    )

    @Before
    fun setUp() {
        // The stores are initialised before clear is called, and clearing leaves the test signed
        // out, which lets the first completion below be queued locally.
        AuthSessionStore.init(context)
        FeatureAccess.init(context)
        AuthSessionStore.clear()
    }

    private fun signIn(name: String): String = runBlocking {
        // The nanoTime suffix stays below 1,000,000 and makes each registration unique on the
        // shared server; the same string serves as username and email, and the new user's id is
        // returned as a string so server records can be looked up.
        val unique = name + System.nanoTime() % 1_000_000
        AuthRepository.register(unique, "$unique@example.org", "sentier42", context).user.id.toString()
    }

    @Test
    fun completionWaitsOfflineUntilSignInThenSyncsOnceUnderItsKey() = runBlocking {
        // A finished run of 3,000,000 ms and 4,200 m; its startedAtMillis ends up in the
        // completion key checked below.
        val session = TrackingSessionSnapshot(
            routeId = "250", status = TrackingStatus.FINISHED, startedAtMillis = 1_700_000_000_000,
            elapsedMillis = 3_000_000, distanceMeters = 4_200.0, acceptedPointCount = 90,
        )
        val local = CompletionRepository.completeRoute(context, route, session)
        assertEquals(CompletionSyncStatus.LOCAL_PENDING, local.syncStatus)
        assertEquals(47, local.terrainCoveragePercent)
        assertEquals(1, CompletionRepository.pendingCount(context))

        // No sync is called here, yet registering empties the queue: the pending count drops to 0
        // and the server holds exactly one completion.
        val userId = signIn("walker")
        assertEquals(0, CompletionRepository.pendingCount(context))
        val stored = Completions.of(userId).single()
        // The key is completion-<routeId>-<today's date>-<startedAtMillis>, so completing the same
        // run again on the same day reuses it.
        assertEquals("completion-250-${LocalDate.now()}-1700000000000", stored.clientRequestId)
        assertEquals(4_200.0, stored.distanceMeters!!, 0.1)

        // The same route, day and start time produce the same key, so the server flags a duplicate
        // instead of storing a second record.
        val again = CompletionRepository.completeRoute(context, route, session)
        assertTrue(again.duplicate)
        assertEquals(1, Completions.of(userId).size)

        // With the server down the upload fails and the completion is kept as SYNC_ERROR; the
        // finally block restarts the server even if completeRoute throws.
        StubServer.stop()
        val later = session.copy(startedAtMillis = 1_700_000_900_000, distanceMeters = 9_000.0)
        val offline = try { CompletionRepository.completeRoute(context, route, later) } finally { StubServer.start() }
        assertEquals(CompletionSyncStatus.SYNC_ERROR, offline.syncStatus)
        // syncPending returns the number it sent, here 1; the retried run arrives with coverage
        // 100, because 9,000 m over 8.8 km would be 102 % and is capped.
        assertEquals(1, CompletionRepository.syncPending(context))
        assertEquals(100, Completions.of(userId).last().coveragePercent)
    }

    @Test
    fun incidentQueuedOfflineIsSentBySyncThenConfirmedAndResolvedByOthers() = runBlocking {
        signIn("reporter")
        val here = TrackingLocation(47.7530, 1.6500, 6f, null, System.currentTimeMillis())
        StubServer.stop()
        // Reported offline, the call returns a failure but the report is still queued: the
        // syncPending below sends exactly one.
        val offline = try {
            // The description is padded with spaces and looked up below by its trimmed text, so it
            // is trimmed before being stored; the timestamp in it keeps this run's report apart
            // from reports left by earlier runs.
            IncidentRepository.report(context, "250", "fallen_tree", here, 1_200.0, "  Chene en travers ${here.timestampMillis} ", null)
        } finally { StubServer.start() }
        assertTrue(offline.isFailure)

        val photo = File(context.cacheDir, "mud.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val withPhoto = IncidentRepository.report(context, "250", "mud", here, 1_500.0, null, Uri.fromFile(photo)).getOrThrow()!!
        assertNotNull(withPhoto.photoUrl)
        // The first sync sends the report queued while offline, and the second finds nothing left.
        assertEquals(1, IncidentRepository.syncPending(context))
        assertEquals(0, IncidentRepository.syncPending(context))

        val tree = IncidentRepository.routeIncidents("250").single { it.description == "Chene en travers ${here.timestampMillis}" }
        assertEquals("PENDING", tree.status)
        assertEquals(1_200.0, tree.distanceTravelledMeters!!, 0.1)
        // Another account confirms the report, which moves it from PENDING to ACTIVE; marking it
        // resolved sets RESOLVED and drops it from the route's list.
        signIn("passerby")
        assertEquals("ACTIVE", IncidentRepository.confirm(tree.id)!!.status)
        assertEquals("RESOLVED", IncidentRepository.resolved(tree.id)!!.status)
        assertTrue(IncidentRepository.routeIncidents("250").none { it.id == tree.id })
    }

    @Test
    fun liveLinkStreamsThrottledPositionsThenFinishesAndIsRevoked() = runBlocking {
        signIn("sharer")
        LiveSessionStore.init(context)
        // Requires a signed-in user and an initialised LiveSessionStore; the session id keys the
        // server record whose positions and status are checked below.
        val live = LiveRepository.create(route, 2)
        assertTrue(live.isActive)
        val server = Live.sessions.getValue(live.sessionId!!)

        val start = TrackingLocation(47.7512, 1.6489, 5f, null, System.currentTimeMillis())
        // Two accepted fixes in a row, at 350 m and 361 m; only the first reaches the server,
        // because uploads are throttled.
        LiveTrackingUploader.onAcceptedLocation(start, 350.0, null)
        LiveTrackingUploader.onAcceptedLocation(start.copy(latitude = 47.7513), 361.0, null)
        // Polls for up to about 5 s for the first upload, then waits 300 ms more so that a second
        // upload, if one were sent, would have time to appear.
        repeat(50) { if (server.positions.isEmpty()) Thread.sleep(100) }
        Thread.sleep(300)
        assertEquals(listOf(350.0), server.positions.map { it["distance_travelled"] })

        // finish marks the session FINISHED and inactive but keeps its id; only revoke clears the
        // id locally and sets REVOKED on the server.
        LiveRepository.finish()
        assertEquals("FINISHED", LiveSessionStore.snapshot.value.status)
        assertFalse(LiveSessionStore.snapshot.value.isActive)
        LiveRepository.revoke()
        assertNull(LiveSessionStore.snapshot.value.sessionId)
        assertEquals("REVOKED", server.status)
    }

    @Test
    fun atMostThreeTrustedContactsAndNoNumberTwice() {
        // Clears the stored contacts first, so contacts left by earlier runs do not count toward
        // the limit of three.
        context.getSharedPreferences("trusted-contacts", Context.MODE_PRIVATE).edit().clear().commit()
        val add = { name: String, phone: String -> TrustedContactStore.add(context, name, phone) }
        assertEquals(ContactSaveResult.Saved, add("Alice", "+33 6 12 34 56 78"))
        // This is the same number once the spaces are dropped, so it is refused as Duplicate even
        // under another name.
        assertEquals(ContactSaveResult.Duplicate, add("Alice bis", "+33612345678"))
        assertEquals(ContactSaveResult.Invalid, add(" ", "0611"))
        assertEquals(ContactSaveResult.Saved, add("Bruno", "06 22 33 44 55"))
        assertEquals(ContactSaveResult.Saved, add("Chloe", "0677889900"))
        // A fourth contact is refused with LimitReached, and load returns the three contacts in
        // the order they were added.
        assertEquals(ContactSaveResult.LimitReached, add("Denis", "0700000000"))
        assertEquals(listOf("Alice", "Bruno", "Chloe"), TrustedContactStore.load(context).map { it.name })
    }

    /**
     * NATIVE graphics mode makes Robolectric really rasterise the drawing, so getPixel reads what
     * was drawn.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun shareCardMasksTheTraceEndsOrShowsNoTraceAndKeepsTheVictoryPanelClear() {
        val points = (0..2).map { TrackingLocation(47.75 + it * 0.001, 1.65, 5f, null, it * 3_000L) }
        val data = ActivityShareData("Boucle du Boisvinet", "Randonnee", 220.0, 60_000, null, 0L, points = points)
        fun card(style: ActivityShareStyle, includeMap: Boolean, maskEnds: Boolean) =
            ActivityShareCardRenderer.render(context, data, style, ActivityShareFormat.SQUARE, includeMap, maskEnds)
        // The unmasked map card shows this colour at (70, 330); the masked card must not.
        val tracePanel = Color.rgb(224, 234, 205)
        assertEquals(tracePanel, card(ActivityShareStyle.MAP, true, false).getPixel(70, 330))
        // Three points leave no end to trim: a masked card shows no trace rather than the whole one.
        assertNotEquals(tracePanel, card(ActivityShareStyle.MAP, true, true).getPixel(70, 330))
        // Without a map, the stats start below the victory panel.
        assertEquals(Color.rgb(16, 26, 18), card(ActivityShareStyle.VICTORY, false, true).getPixel(300, 325))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun positionArrowPointsAlongTheBearingOnATurnedMap() {
        // The MapView is never attached to a window, so it is measured and laid out to 400 by 400
        // by hand; setUseDataConnection(false) stops it from fetching tiles.
        val size = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY)
        val map = MapView(context).apply {
            setUseDataConnection(false)
            measure(size, size)
            layout(0, 0, 400, 400)
            controller.setZoom(16.0)
            controller.setCenter(GeoPoint(47.75, 1.65))
            mapOrientation = 90f
        }
        // The marker sits on the map centre, so it is drawn around the screen centre (200, 200).
        map.overlays.add(UserNavigationOverlay().apply { animateTo(TrackingLocation(47.75, 1.65, null, null, 0L), 0.0) })
        val screen = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).also { map.draw(Canvas(it)) }
        // Heading north on a map turned a quarter to the right: the arrow points right on the screen.
        val arrow = Color.rgb(126, 201, 37)
        // Looks for the arrow colour in a small window 12 to 17 px right of the centre, on the
        // centre row or within one pixel of it, where the tip lands when the arrow points right.
        assertTrue((212..217).any { x -> (199..201).any { y -> screen.getPixel(x, y) == arrow } })
    }
}
