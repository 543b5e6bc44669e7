/*
 * Data-level tests of ExploreRepository and SurpriseRepository against the StubServer. They check
 * ranking by distance, widening the radius, the fallback to the last stored answer when the server
 * is down, the approximate zone used without a position, and how surprise criteria are scored and
 * saved. setUp and tearDown both start the server because several tests stop it.
 */
package com.lanmevel.app.exploration

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanmevel.app.data.exploration.ExploreRepository
import com.lanmevel.app.data.surprise.SurpriseCriteria
import com.lanmevel.app.data.surprise.SurpriseRepository
import com.lanmevel.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExploreSurpriseDataTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    // The start of "Boucle du Boisvinet" (route 250).
    private val lat = 47.7512
    private val lng = 1.6489

    @Before
    fun setUp() {
        // Starting here keeps the test from depending on whether an earlier test left the server
        // stopped.
        StubServer.start()
    }

    @After
    fun tearDown() {
        StubServer.start()
    }

    @Test
    fun exploreRanksByDistanceWidensAndFallsBackToTheLastZoneOffline() = runBlocking {
        // The radius is 5 km, which the items check below compares as 5,000 m.
        val near = ExploreRepository.explore(context, lat, lng, 5, null, null)
        assertFalse(near.offline)
        val items = near.payload.items.orEmpty()
        assertEquals("250", items.first().route?.id?.toString())
        // Items come in ascending distance order.
        assertEquals(items.map { it.distanceFromCenterMeters }, items.map { it.distanceFromCenterMeters }.sortedBy { it })
        assertTrue(items.all { it.distanceFromCenterMeters!! <= 5_000 })
        // The summary's nearby route count matches the route items actually returned.
        assertEquals(items.count { it.kind == "route" }, near.payload.summary?.routesNearby)

        // At 50 km with the "missions" argument, every item is a mission tied to a route.
        val wide = ExploreRepository.explore(context, lat, lng, 50, null, "missions")
        val missions = wide.payload.items.orEmpty()
        assertTrue(missions.size > 0 && missions.all { it.kind == "mission" && it.mission?.routeId != null })
        // The wider radius reports more nearby routes than the 5 km call.
        assertTrue(wide.payload.summary!!.routesNearby!! > near.payload.summary!!.routesNearby!!)

        StubServer.stop()
        // When offline, the last stored answer comes back even though this call asks for 5 km with
        // no filter. Here that is the 50 km missions list.
        val offline = ExploreRepository.explore(context, lat, lng, 5, null, null)
        assertTrue(offline.offline)
        assertEquals("Donnees precedentes affichees.", offline.message)
        assertEquals(missions.map { it.id }, offline.payload.items.orEmpty().map { it.id })
    }

    @Test
    fun exploreWithoutPositionUsesAnApproximateZone() = runBlocking {
        // With no coordinates, the centre is marked "approximate" and items are still returned.
        val result = ExploreRepository.explore(context, null, null, 20, null, null)
        assertEquals("approximate", result.payload.center?.precision)
        assertTrue(result.payload.items.orEmpty().isNotEmpty())
    }

    @Test
    fun surpriseScoresTheCriteriaAndKeepsThemWithTheLastAnswerOffline() = runBlocking {
        val vtt = SurpriseCriteria(lat, lng, "Ma position actuelle", 25, "vtt", null, 25.0, "hard", "nature", "discover")
        val result = SurpriseRepository.surprise(context, vtt)
        // The top VTT suggestion is "VTT des Grands Chenes", not flagged outside the target, with
        // three results at most.
        val first = result.payload?.items.orEmpty().first()
        assertEquals("VTT des Grands Chenes", first.name)
        assertEquals(false, first.outsideTarget)
        assertTrue(result.payload!!.items!!.size <= 3)

        val walk = vtt.copy(activity = "walk", distanceKm = null, level = "easy", intent = "safe")
        val walking = SurpriseRepository.surprise(context, walk).payload?.items.orEmpty()
        // The walking criteria keep only routes listing walking or hiking.
        assertTrue(walking.isNotEmpty() && walking.all { "walking" in it.activities.orEmpty() || "hiking" in it.activities.orEmpty() })

        StubServer.stop()
        // When offline, the last answer (the walking one) is returned from the cache, while the
        // criteria of this failed call, radius 10, are still saved.
        val offline = SurpriseRepository.surprise(context, vtt.copy(radiusKm = 10))
        assertTrue(offline.fromCache)
        assertEquals(walking.map { it.id }, offline.payload?.items?.map { it.id })
        assertEquals(10, SurpriseRepository.cachedCriteria(context)?.radiusKm)
    }

    @Test
    fun surpriseWithNothingCachedOfflineSaysSo() = runBlocking {
        StubServer.stop()
        // The server stops before any surprise answer is fetched in this test, so there is no
        // payload, only a message.
        val result = SurpriseRepository.surprise(context, SurpriseCriteria(null, null, "Position inconnue", 25, "vtt", null, null, "medium", "any", "discover"))
        assertNull(result.payload)
        assertEquals("Impossible de calculer une nouvelle suggestion.", result.message)
    }
}
