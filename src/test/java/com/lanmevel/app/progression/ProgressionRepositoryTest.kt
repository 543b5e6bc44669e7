/*
 * Checks ProgressionRepository.dashboard for a newly registered walker. With the server up, it
 * shows server-computed stats, XP, badges and goals for one completion of route 250. With the
 * server down, it falls back to local data and counts the completions still waiting. Once the
 * server is back, the next dashboard call leaves none waiting and sees both completions.
 */
package com.lanmevel.app.progression

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.AppRule
import com.lanmevel.app.data.auth.AuthRepository
import com.lanmevel.app.data.auth.AuthSessionStore
import com.lanmevel.app.data.completions.CompletionRepository
import com.lanmevel.app.data.entitlements.FeatureAccess
import com.lanmevel.app.data.progression.ProgressionRepository
import com.lanmevel.app.data.repository.RouteRepositoryProvider
import com.lanmevel.app.domain.model.TrackingSessionSnapshot
import com.lanmevel.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProgressionRepositoryTest {
    @get:Rule
    val app = AppRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun dashboardShowsServerProgressionAndCompletionsWaitingToBeSent() = runBlocking {
        AuthSessionStore.init(context)
        FeatureAccess.init(context)
        val name = "walker" + System.nanoTime() % 1_000_000
        AuthRepository.register(name, "$name@example.org", "sentier42", context)
        // Route 250 comes from the production repository, which StubServer answers here.
        val route = RouteRepositoryProvider.production.getRoute("250").getOrThrow()
        // 8,500 m in 9,000,000 ms; startedAtMillis 1 here and 2 later give the two completions
        // different request keys.
        val run = TrackingSessionSnapshot(routeId = "250", startedAtMillis = 1L, elapsedMillis = 9_000_000, distanceMeters = 8_500.0)
        CompletionRepository.completeRoute(context, route, run)

        val dashboard = ProgressionRepository.dashboard(context)
        assertTrue(dashboard.isServerBacked)
        assertEquals("Boucle du Boisvinet", dashboard.activities.items.single().routeTitle)
        assertEquals(8_500.0, dashboard.stats.periods.week.distanceMeters, 0.1)
        // 50 for the completion, 5 per km, 20 for a coverage of 80 % or more (8.5 of 8.8 km).
        assertEquals(112, dashboard.progression.xp)
        assertTrue(dashboard.achievements.badges.first { it.key == "first_route" }.earned)
        assertEquals(8.5, dashboard.goals.items.first { it.metric == "distance_km" }.current, 0.01)

        StubServer.stop()
        // The server is down, so this completion stays local and pending.
        CompletionRepository.completeRoute(context, route, run.copy(startedAtMillis = 2L))
        val offline = ProgressionRepository.dashboard(context)
        assertFalse(offline.isServerBacked)
        assertEquals(1, offline.localPendingCount)
        // Offline, lifetime stats count one activity while the second completion shows only as
        // pending.
        assertEquals(1, offline.stats.periods.lifetime.activitiesCount)

        StubServer.start()
        // No sync is called: loading the dashboard with the server back sends the pending
        // completion, and then both count.
        val synced = ProgressionRepository.dashboard(context)
        assertEquals(0, synced.localPendingCount)
        assertEquals(2, synced.stats.periods.lifetime.activitiesCount)
    }
}
