/*
 * Checks the loop generator in two parts: how LoopCriteria turns a distance or a duration plus a
 * level into a bounded target length, and how generate, run against StubServer, tries seed loops
 * around the start point and keeps the best closed ones. Distances are measured with
 * Location.distanceBetween, which the Robolectric runner provides.
 */
package com.lanmevel.app.loops

import android.content.Context
import android.location.Location
import androidx.test.core.app.ApplicationProvider
import com.lanmevel.app.data.loops.LoopCriteria
import com.lanmevel.app.data.loops.LoopGeneratorRepository
import com.lanmevel.app.data.loops.LoopLevel
import com.lanmevel.app.data.loops.LoopTargetMode
import com.lanmevel.app.domain.model.GeoPointValue
import com.lanmevel.app.domain.model.NavigationActivity
import com.lanmevel.app.domain.model.RoutePreference
import com.lanmevel.stubs.StubServer
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoopGeneratorRepositoryTest {
    private val annecy = GeoPointValue(45.8992, 6.1294, "Annecy")
    /**
     * A 10 km hiking loop at Normal level from Annecy; each case below copies it and changes one
     * or two fields.
     */
    private val criteria = LoopCriteria(annecy, NavigationActivity.Hiking, RoutePreference.MoreTrails, LoopTargetMode.Distance, 10.0, 60, LoopLevel.Normal)

    private fun meters(a: GeoPointValue, b: GeoPointValue): Double {
        val out = FloatArray(1)
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, out)
        return out[0].toDouble()
    }

    @Test
    fun targetFollowsModeLevelAndBounds() {
        assertEquals(10_000.0, criteria.targetDistanceMeters(), 1e-6)
        // Easy gives 92 % of the distance; 75 km at Sport ends at 80,000 m, so the target is
        // capped there, and 0.5 km is raised to 1,000 m.
        assertEquals(9_200.0, criteria.copy(level = LoopLevel.Easy).targetDistanceMeters(), 1e-6)
        assertEquals(80_000.0, criteria.copy(distanceKm = 75.0, level = LoopLevel.Sport).targetDistanceMeters(), 1e-6)
        assertEquals(1_000.0, criteria.copy(distanceKm = 0.5).targetDistanceMeters(), 1e-6)
        // 90 min of hiking at 4.2 km/h.
        assertEquals(6_300.0, criteria.copy(mode = LoopTargetMode.Duration, durationMinutes = 90).targetDistanceMeters(), 1e-6)
    }

    @Test
    fun seedsGiveUpToThreeClosedLoopsRankedByScore() = runBlocking {
        // There is no AppRule in this class, so the test starts the server itself.
        StubServer.start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val result = LoopGeneratorRepository.generate(context, criteria)
        // Eight seeds are tried and three loops are kept, with the best score first.
        assertEquals(8, result.attempts)
        assertEquals(3, result.candidates.size)
        assertEquals(result.candidates.sortedByDescending { it.score }, result.candidates)
        result.candidates.forEach { candidate ->
            val (first, second) = candidate.route.plan.waypoints
            // Radius = target x seed factor (0.25 or 0.30) x hiking factor 0.85; the second point at 0.82 of it.
            val radius = meters(annecy, first)
            // For 10 km this gives 10,000 x 0.25 x 0.85 = 2,125 m or 10,000 x 0.30 x 0.85 = 2,550
            // m, each allowed 15 m of error.
            assertTrue(radius.toString(), listOf(2_125.0, 2_550.0).any { abs(it - radius) < 15.0 })
            assertEquals(0.82 * radius, meters(annecy, second), 15.0)
            // Each kept loop closes within 50 m of its start, and its destination is labelled
            // Retour plus the start's label.
            assertTrue(candidate.closureMeters <= 50.0)
            assertEquals("Retour Annecy", candidate.route.plan.destination?.label)
        }
        // The criteria last used are cached and can be read back.
        assertEquals(criteria, LoopGeneratorRepository.cachedCriteria(context))

        // Short targets keep the seed points at least 700 m out.
        val short = LoopGeneratorRepository.generate(context, criteria.copy(distanceKm = 1.0))
        // A 1 km target would give 1,000 x 0.25 x 0.85 = 212.5 m, so the 700 m floor applies
        // instead.
        assertEquals(700.0, meters(annecy, short.candidates.first().route.plan.waypoints.first()), 10.0)
    }
}
