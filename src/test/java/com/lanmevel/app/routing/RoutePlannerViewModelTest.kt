/*
 * Exercises RoutePlannerViewModel against the stub server and the global FeatureAccess. On the
 * free plan, adding a waypoint shows the paywall. Once Plus entitlements arrive, waypoints are
 * capped at maxWaypoints. A reload restores a cached route once and consumes it. FeatureAccess is
 * reset to free around each test so entitlements do not leak between tests. awaitState polls
 * because the view model reaches its states asynchronously on the main looper.
 */
package com.lanmevel.app.routing

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lanmevel.app.data.entitlements.FeatureAccess
import com.lanmevel.app.data.remote.EntitlementFeaturesDto
import com.lanmevel.app.data.remote.EntitlementsDto
import com.lanmevel.app.data.routing.RoutePlannerRepository
import com.lanmevel.app.domain.model.GeoPointValue
import com.lanmevel.app.domain.model.NavigationActivity
import com.lanmevel.app.domain.model.PlannedRoute
import com.lanmevel.app.domain.model.RoutePlan
import com.lanmevel.app.domain.model.RoutePreference
import com.lanmevel.app.ui.planner.RoutePlannerViewModel
import com.lanmevel.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoutePlannerViewModelTest {
    private lateinit var viewModel: RoutePlannerViewModel

    @Before
    fun setUp() {
        StubServer.start()
        viewModel = RoutePlannerViewModel(ApplicationProvider.getApplicationContext())
        // The reset runs after the view model is constructed.
        FeatureAccess.clearToFree()
    }

    @After
    fun tearDown() = FeatureAccess.clearToFree()

    /**
     * Loops for up to 10 s, idling the main looper and sleeping 10 ms between checks. On timeout
     * it fails with the current ui state in the message.
     */
    private fun awaitState(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "state not reached: ${viewModel.uiState.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun waypointNeedsPlusAndStaysUnderItsLimit() {
        viewModel.addWaypoint()
        assertTrue(viewModel.uiState.value.showPaywall)
        assertEquals(FeatureAccess.waypointLimitMessage(), viewModel.uiState.value.statusMessage)
        assertTrue(viewModel.uiState.value.waypoints.isEmpty())
        viewModel.dismissPlusPaywall()

        // Grants multi-waypoint routes with maxWaypoints = 1. The view model picks this up
        // asynchronously, hence the wait on canUseMultiWaypoints.
        FeatureAccess.applyServerEntitlements(EntitlementsDto("plus", EntitlementFeaturesDto(multiWaypointRoutes = true), maxWaypoints = 1))
        awaitState { viewModel.uiState.value.canUseMultiWaypoints }
        viewModel.addWaypoint()
        // The second add exceeds the limit of 1: only one waypoint stays, and the limit message
        // appears without the paywall.
        viewModel.addWaypoint()
        val state = viewModel.uiState.value
        assertEquals(1, state.waypoints.size)
        assertEquals("Nombre maximal d'etapes atteint pour votre plan.", state.statusMessage)
        assertFalse(state.showPaywall)
    }

    @Test
    fun reloadRestoresTheCachedRouteOnce() {
        val start = GeoPointValue(45.8992, 6.1294, "Annecy")
        val end = GeoPointValue(45.8142, 6.2421, "Col de la Forclaz")
        val plan = RoutePlan(start, end, listOf(GeoPointValue(45.85, 6.2, "Etape")), NavigationActivity.Gravel, RoutePreference.Rolling)
        val route = PlannedRoute("r1", plan, 15_000.0, 3_600.0, listOf(start, end), emptyList(), "BRouter public HTTP", "gravel")
        // Seeds the cache with a known route so the restore can be compared field by field.
        RoutePlannerRepository.cachePlannedRoute(route)

        viewModel.reload(restoreCachedRoute = true)
        awaitState { viewModel.uiState.value.route != null }
        val restored = viewModel.uiState.value
        assertEquals(route, restored.route)
        assertEquals("Annecy", restored.startQuery)
        assertEquals(listOf("Etape"), restored.waypoints.map { it.query })
        assertEquals(NavigationActivity.Gravel to RoutePreference.Rolling, restored.activity to restored.preference)
        // Restoring consumes the cache entry.
        assertNull(RoutePlannerRepository.cachedRoute())

        // With the cache now empty, the second reload leaves no route, but the destination query
        // restored earlier stays "Col de la Forclaz".
        viewModel.reload(restoreCachedRoute = true)
        awaitState { viewModel.uiState.value.route == null }
        assertEquals("Col de la Forclaz", viewModel.uiState.value.destinationQuery)
    }
}
