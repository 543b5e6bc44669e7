/*
 * Checks followProgress, which places a position on a route line and reports metres done, metres
 * left, off-route and arrived; the distance already walked is passed as well and decides between
 * points that the line visits twice.
 */
package com.lanmevel.app.follow

import com.lanmevel.app.domain.model.GpxPoint
import com.lanmevel.app.ui.follow.followProgress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FollowRouteProgressTest {
    /**
     * Metres per degree of latitude; north divides eastward metres by this times 0.7071, the
     * cosine of 45 degrees, so both offsets stay in metres at latitude 45.
     */
    private val degree = 111_195.0
    private fun north(meters: Double, east: Double = 0.0) = GpxPoint(45.0 + meters / degree, 5.0 + east / (degree * 0.7071), null, null)

    @Test
    fun offRouteBeyond80MetresAndArrivedNearTheEnd() {
        val line = listOf(north(0.0), north(500.0), north(1000.0))
        val on = followProgress(line, 45.0 + 300 / degree, 5.0, 300.0)!!
        assertEquals(300.0, on.progressMeters, 2.0)
        assertEquals(700.0, on.remainingMeters, 2.0)
        assertFalse(on.isOffRoute)
        // 85 m from the line is off route and 75 m is not, so the limit lies between the two.
        val off = north(300.0, east = 85.0)
        assertTrue(followProgress(line, off.latitude, off.longitude, 300.0)!!.isOffRoute)
        val near = north(300.0, east = 75.0)
        assertFalse(followProgress(line, near.latitude, near.longitude, 300.0)!!.isOffRoute)
        // 20 m before the end counts as arrived, and a one-point line or a missing position gives
        // null.
        assertTrue(followProgress(line, 45.0 + 980 / degree, 5.0, 980.0)!!.isArrived)
        assertNull(followProgress(line.take(1), 45.0, 5.0, 0.0))
        assertNull(followProgress(line, null, null, 0.0))
    }

    @Test
    fun aLoopsSharedStartAndEndIsTakenByTheDistanceWalked() {
        // A square loop of 1,600 m that starts and ends at 45, 5: having walked 10 m places the
        // walker near the start, and having walked 1,590 m places them near the end, which counts
        // as arrived.
        val loop = listOf(north(0.0), north(400.0), north(400.0, east = 400.0), north(0.0, east = 400.0), north(0.0))
        val leaving = followProgress(loop, 45.0 + 10 / degree, 5.0, 10.0)!!
        assertEquals(10.0, leaving.progressMeters, 2.0)
        assertFalse(leaving.isArrived)
        val returning = followProgress(loop, 45.0, 5.0 + 10 / (degree * 0.7071), 1_590.0)!!
        assertEquals(1_590.0, returning.progressMeters, 3.0)
        assertTrue(returning.isArrived)
    }
}
