/*
 * Calls RoutePlannerRepository directly against the stub server. The first test plans a hike from
 * Notre-Dame to the Eiffel Tower via Vincennes with BRouter. It then points the BRouter URL system
 * property at an unreachable address, so the repository answers through OSRM instead, and checks
 * that this fallback result becomes the cached route. The second test checks that the last
 * calculated route stays cached until clearCachedRoute. setUp starts the stub server before init,
 * so every calculation goes to the stub.
 */
package com.lanmevel.app.routing

import androidx.test.core.app.ApplicationProvider
import com.lanmevel.app.data.routing.RoutePlannerRepository
import com.lanmevel.app.domain.model.GeoPointValue
import com.lanmevel.app.domain.model.NavigationActivity
import com.lanmevel.app.domain.model.RoutePlan
import com.lanmevel.app.domain.model.RoutePreference
import com.lanmevel.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoutePlannerRepositoryTest {
    private val paris = GeoPointValue(48.85296, 2.34990, "Notre-Dame")
    private val eiffel = GeoPointValue(48.85826, 2.29448, "Tour Eiffel")
    private val vincennes = GeoPointValue(48.83280, 2.43310, "Vincennes")
    /**
     * Hiking with MoreTrails; for this plan the BRouter answer is expected to use a
     * "hiking-mountain" profile.
     */
    private val plan = RoutePlan(paris, eiffel, listOf(vincennes), NavigationActivity.Hiking, RoutePreference.MoreTrails)

    @Before
    fun setUp() {
        StubServer.start()
        RoutePlannerRepository.init(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun brouterRoutesThroughWaypointsAndOsrmAnswersWhenBrouterIsDown() = runBlocking {
        val brouter = RoutePlannerRepository.calculate(plan)
        assertEquals("BRouter public HTTP", brouter.provider)
        assertTrue(brouter.profile.contains("hiking-mountain"))
        // Through Vincennes: 6.5 km out, 10.5 km back west; far more than the 4.1 km straight line.
        assertEquals(17_000.0, brouter.distanceMeters, 300.0)
        assertEquals("arrive", brouter.instructions.last().type)

        val setting = System.getProperty("lanmevel.brouter.url")
        // A local port 9 address makes the BRouter call fail so the fallback path runs. The
        // finally block restores the saved value so later calls reach the stub again.
        System.setProperty("lanmevel.brouter.url", "http://127.0.0.1:9/brouter")
        val osrm = try { RoutePlannerRepository.calculate(plan) } finally { System.setProperty("lanmevel.brouter.url", setting) }
        assertEquals("routing.openstreetmap.de / OSRM", osrm.provider)
        // OSRM gets start and destination only, along a meridian then a parallel.
        assertEquals(listOf("depart", "turn", "arrive"), osrm.instructions.map { it.type })
        assertEquals("left", osrm.instructions[1].modifier)
        assertEquals(4_640.0, osrm.distanceMeters, 100.0)
        // After the fallback, the cache holds the OSRM route rather than the earlier BRouter one:
        // it keeps whichever route was calculated last.
        assertEquals(osrm, RoutePlannerRepository.cachedRoute())
    }

    @Test
    fun lastRouteIsCachedUntilCleared() = runBlocking {
        // Dropping the waypoints gives a plain start-to-destination plan.
        val route = RoutePlannerRepository.calculate(plan.copy(waypoints = emptyList()))
        assertEquals(route, RoutePlannerRepository.cachedRoute())
        RoutePlannerRepository.clearCachedRoute()
        assertNull(RoutePlannerRepository.cachedRoute())
    }
}
