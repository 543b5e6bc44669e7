package com.lanmevel.app.follow

import android.content.Context
import android.net.Uri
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
import com.lanmevel.stubs.Completions
import com.lanmevel.stubs.Live
import com.lanmevel.stubs.StubServer
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The data jobs behind following a route: completion, incidents, live link, trusted contacts. */
@RunWith(AndroidJUnit4::class)
class FollowDataTest {
    @get:Rule
    val app = AppRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val route = Route(
        "250", "Boucle du Boisvinet", null, null, RouteOrigin.LanmeVel, null, null,
        RouteLocation(null, null, null, null, null, 47.7512, 1.6489), 8.8, 71, null, listOf(ActivityType.Hiking),
        emptyList(), null, null, null, null, null, null, null, null,
    )

    @Before
    fun setUp() {
        AuthSessionStore.init(context)
        FeatureAccess.init(context)
        AuthSessionStore.clear()
    }

    private fun signIn(name: String): String = runBlocking {
        val unique = name + System.nanoTime() % 1_000_000
        AuthRepository.register(unique, "$unique@example.org", "sentier42", context).user.id.toString()
    }

    @Test
    fun completionWaitsOfflineUntilSignInThenSyncsOnceUnderItsKey() = runBlocking {
        val session = TrackingSessionSnapshot(
            routeId = "250", status = TrackingStatus.FINISHED, startedAtMillis = 1_700_000_000_000,
            elapsedMillis = 3_000_000, distanceMeters = 4_200.0, acceptedPointCount = 90,
        )
        val local = CompletionRepository.completeRoute(context, route, session)
        assertEquals(CompletionSyncStatus.LOCAL_PENDING, local.syncStatus)
        assertEquals(47, local.terrainCoveragePercent)
        assertEquals(1, CompletionRepository.pendingCount(context))

        val userId = signIn("walker")
        assertEquals(0, CompletionRepository.pendingCount(context))
        val stored = Completions.of(userId).single()
        assertEquals("completion-250-${LocalDate.now()}-1700000000000", stored.clientRequestId)
        assertEquals(4_200.0, stored.distanceMeters!!, 0.1)

        val again = CompletionRepository.completeRoute(context, route, session)
        assertTrue(again.duplicate)
        assertEquals(1, Completions.of(userId).size)

        StubServer.stop()
        val later = session.copy(startedAtMillis = 1_700_000_900_000, distanceMeters = 9_000.0)
        val offline = try { CompletionRepository.completeRoute(context, route, later) } finally { StubServer.start() }
        assertEquals(CompletionSyncStatus.SYNC_ERROR, offline.syncStatus)
        assertEquals(1, CompletionRepository.syncPending(context))
        assertEquals(100, Completions.of(userId).last().coveragePercent)
    }

    @Test
    fun incidentQueuedOfflineIsSentBySyncThenConfirmedAndResolvedByOthers() = runBlocking {
        signIn("reporter")
        val here = TrackingLocation(47.7530, 1.6500, 6f, null, System.currentTimeMillis())
        StubServer.stop()
        val offline = try {
            IncidentRepository.report(context, "250", "fallen_tree", here, 1_200.0, "  Chene en travers ${here.timestampMillis} ", null)
        } finally { StubServer.start() }
        assertTrue(offline.isFailure)

        val photo = File(context.cacheDir, "mud.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val withPhoto = IncidentRepository.report(context, "250", "mud", here, 1_500.0, null, Uri.fromFile(photo)).getOrThrow()!!
        assertNotNull(withPhoto.photoUrl)
        assertEquals(1, IncidentRepository.syncPending(context))
        assertEquals(0, IncidentRepository.syncPending(context))

        val tree = IncidentRepository.routeIncidents("250").single { it.description == "Chene en travers ${here.timestampMillis}" }
        assertEquals("PENDING", tree.status)
        assertEquals(1_200.0, tree.distanceTravelledMeters!!, 0.1)
        signIn("passerby")
        assertEquals("ACTIVE", IncidentRepository.confirm(tree.id)!!.status)
        assertEquals("RESOLVED", IncidentRepository.resolved(tree.id)!!.status)
        assertTrue(IncidentRepository.routeIncidents("250").none { it.id == tree.id })
    }

    @Test
    fun liveLinkStreamsThrottledPositionsThenFinishesAndIsRevoked() = runBlocking {
        signIn("sharer")
        LiveSessionStore.init(context)
        val live = LiveRepository.create(route, 2)
        assertTrue(live.isActive)
        val server = Live.sessions.getValue(live.sessionId!!)

        val start = TrackingLocation(47.7512, 1.6489, 5f, null, System.currentTimeMillis())
        LiveTrackingUploader.onAcceptedLocation(start, 350.0, null)
        LiveTrackingUploader.onAcceptedLocation(start.copy(latitude = 47.7513), 361.0, null)
        repeat(50) { if (server.positions.isEmpty()) Thread.sleep(100) }
        Thread.sleep(300)
        assertEquals(listOf(350.0), server.positions.map { it["distance_travelled"] })

        LiveRepository.finish()
        assertEquals("FINISHED", LiveSessionStore.snapshot.value.status)
        assertFalse(LiveSessionStore.snapshot.value.isActive)
        LiveRepository.revoke()
        assertNull(LiveSessionStore.snapshot.value.sessionId)
        assertEquals("REVOKED", server.status)
    }

    @Test
    fun atMostThreeTrustedContactsAndNoNumberTwice() {
        context.getSharedPreferences("trusted-contacts", Context.MODE_PRIVATE).edit().clear().commit()
        val add = { name: String, phone: String -> TrustedContactStore.add(context, name, phone) }
        assertEquals(ContactSaveResult.Saved, add("Alice", "+33 6 12 34 56 78"))
        assertEquals(ContactSaveResult.Duplicate, add("Alice bis", "+33612345678"))
        assertEquals(ContactSaveResult.Invalid, add(" ", "0611"))
        assertEquals(ContactSaveResult.Saved, add("Bruno", "06 22 33 44 55"))
        assertEquals(ContactSaveResult.Saved, add("Chloe", "0677889900"))
        assertEquals(ContactSaveResult.LimitReached, add("Denis", "0700000000"))
        assertEquals(listOf("Alice", "Bruno", "Chloe"), TrustedContactStore.load(context).map { it.name })
    }
}
