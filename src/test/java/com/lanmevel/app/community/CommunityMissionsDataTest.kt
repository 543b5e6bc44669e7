/*
 * Tests MissionRepository and CommunityRepository against the stub server from a fixed position at
 * the start of route 252. setUp initialises the session and entitlement stores. tearDown restarts
 * the server, signs out while ignoring any failure, and empties the stub mission verifications and
 * states, so the next test finds every mission open again. The first test covers listing,
 * member-only start and completion, the coverage threshold, abandoning and the terrain feed. The
 * second covers nearby and global feeds and the offline cache.
 */
package com.lanmevel.app.community

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanmevel.app.AppRule
import com.lanmevel.app.data.auth.AuthRepository
import com.lanmevel.app.data.auth.AuthSessionStore
import com.lanmevel.app.data.community.CommunityRepository
import com.lanmevel.app.data.entitlements.FeatureAccess
import com.lanmevel.app.data.missions.MissionRepository
import com.lanmevel.stubs.Missions
import com.lanmevel.stubs.StubServer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommunityMissionsDataTest {
    @get:Rule
    val app = AppRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    // The start of "VTT des Grands Chenes" (route 252, an open incident and 71 % verified).
    private val lat = 47.7804
    private val lng = 1.6903

    @Before
    fun setUp() {
        AuthSessionStore.init(context)
        FeatureAccess.init(context)
    }

    @After
    fun tearDown() = runBlocking {
        // The offline test stops the server, so it is started again before the logout needs it.
        StubServer.start()
        runCatching { AuthRepository.logout() }
        Missions.verifications.clear()
        Missions.states.clear()
    }

    @Test
    fun missionsNeedAMemberAndAreStartedCompletedWithCoverageOrAbandoned() = runBlocking {
        val missions = MissionRepository.nearby(lat, lng).getOrThrow()
        assertEquals("m-252", missions.first().id)
        // The nearby list must come in ascending distance order, which the test checks by
        // comparing it with a sorted copy.
        assertEquals(missions.map { it.distanceFromUserMeters }, missions.map { it.distanceFromUserMeters }.sortedBy { it })
        // Starting a mission while signed out fails.
        assertTrue(MissionRepository.start("m-252").isFailure)

        val name = "eclaireur-" + UUID.randomUUID().toString().take(6)
        AuthRepository.register(name, "$name@example.org", "motdepasse42", context)
        val mission = missions.first()
        // Completing a mission that was never started fails, even with full coverage.
        assertTrue(MissionRepository.complete(mission, 100, 1.0, 1, 1, "ok").isFailure)
        assertEquals(mission.id, MissionRepository.start(mission.id).getOrThrow().id)
        // 40 % coverage is recorded but does not complete the mission and earns 0 XP, while 92 %
        // below does, so the threshold lies above 40 and at or below 92.
        val short = MissionRepository.complete(mission, 40, 2_000.0, 600, 20, "ok").getOrThrow()
        assertFalse(short.missionComplete)
        assertEquals(0, short.xpAwarded)
        val done = MissionRepository.complete(mission, 92, 25_000.0, 6_000, 200, "hindered").getOrThrow()
        assertTrue(done.missionComplete)
        assertEquals(mission.xpPotential, done.xpAwarded)
        // A completed mission leaves the nearby list.
        assertTrue(MissionRepository.nearby(lat, lng).getOrThrow().none { it.id == mission.id })

        val other = missions[1]
        MissionRepository.start(other.id).getOrThrow()
        assertTrue(MissionRepository.abandon(other.id).isSuccess)
        // A second abandon fails because the mission is no longer started.
        assertTrue(MissionRepository.abandon(other.id).isFailure)

        val terrain = CommunityRepository.feed(context, "terrain", 15, lat, lng)
        val verified = terrain.feed.items.orEmpty().single { it.type == "mission_verified" }
        assertEquals(name, verified.actor?.displayName)
        // The distance reads "0 m" because the query position is the mission's own start.
        assertEquals("0 m", verified.distanceLabel)
        assertTrue(CommunityRepository.feed(context, "activite", 15, lat, lng).feed.items.orEmpty().none { it.type == "mission_verified" })
    }

    @Test
    fun feedIsNearbyWithAPositionElseGlobalAndCachedOffline() = runBlocking {
        val name = "membre-" + UUID.randomUUID().toString().take(6)
        AuthRepository.register(name, "$name@example.org", "motdepasse42", context)
        val mission = MissionRepository.start("m-252").getOrThrow()
        MissionRepository.complete(mission, 100, 25_000.0, 6_000, 200, "ok").getOrThrow()

        // A position away from the missions gives an empty nearby feed.
        assertTrue(CommunityRepository.feed(context, null, 15, 48.853, 2.349).feed.items.orEmpty().isEmpty())
        val global = CommunityRepository.feed(context, "tout", 15, null, null)
        assertFalse(global.offline)
        // Without a position the feed is global and its items carry no distance label.
        assertTrue(global.feed.items.orEmpty().any { it.mission?.id == "m-252" && it.distanceLabel == null })

        StubServer.stop()
        val offline = CommunityRepository.feed(context, null, 15, lat, lng)
        assertTrue(offline.offline)
        assertEquals("Hors ligne - derniere activite connue.", offline.message)
        // With the server stopped, the feed returns the items of the last successful call, which
        // was the global one, flagged offline with a message.
        assertEquals(global.feed.items?.map { it.id }, offline.feed.items?.map { it.id })
    }
}
