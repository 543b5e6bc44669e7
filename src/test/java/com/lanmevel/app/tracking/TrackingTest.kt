package com.lanmevel.app.tracking

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.lanmevel.app.domain.model.TrackingStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** GPS fixes reach the tracking service through the platform LocationManager, as on a device. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.lanmevel.app.tracking"])
class TrackingTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun service(intent: Intent) =
        Robolectric.buildService(LocationTrackingService::class.java, intent).create().startCommand(0, 1).get()

    /** A fix [north] metres north of the start, [seconds] after the previous one. */
    private fun walk(north: Double, seconds: Long = 5, speed: Float? = null) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.75 + north / 111_195.0
            longitude = 1.65
            accuracy = 5f
            time = ShadowSystem.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            speed?.let { this.speed = it }
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun serviceRecordsTheWalkAutoPausesWhenStillAndResumesWhenMovingOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        service(LocationTrackingService.startIntent(app, "250", "Boucle du Boisvinet"))
        val store = TrackingSessionStore.snapshot
        assertEquals(TrackingStatus.ACTIVE, store.value.status)

        walk(0.0); walk(30.0); walk(60.0)
        walk(400.0) // a 340 m jump is rejected
        walk(70.0, speed = 1.5f)
        assertEquals(4, store.value.acceptedPointCount)
        assertEquals(1, store.value.rejectedPointCount)
        assertEquals(70.0, store.value.distanceMeters, 1.0)

        // Standing still: the first still fix starts the 25 s count, the pause comes once it has run out.
        walk(71.0, speed = 0f); walk(70.0, seconds = 20, speed = 0f)
        assertEquals(TrackingStatus.ACTIVE, store.value.status)
        walk(71.0, seconds = 6, speed = 0f)
        assertEquals(TrackingStatus.AUTO_PAUSED, store.value.status)
        val pausedElapsed = store.value.elapsedMillis

        // Moving on for 5 s resumes, and the paused minute does not count as elapsed time.
        walk(71.0, seconds = 60, speed = 0f)
        walk(95.0, speed = 1.4f)
        assertEquals(TrackingStatus.AUTO_PAUSED, store.value.status)
        walk(102.0, speed = 1.4f)
        assertEquals(TrackingStatus.ACTIVE, store.value.status)
        assertTrue(store.value.elapsedMillis - pausedElapsed < 15_000)
        assertEquals(104.0, store.value.distanceMeters, 2.0)
        assertEquals(listOf(0.0, 30.0, 60.0, 70.0, 71.0, 70.0, 102.0), TrackingSessionStore.readLocations("250").map { Math.round((it.latitude - 47.75) * 111_195.0).toDouble() })
        // A jump, then a fix that agrees with it: a real move (signal lost), the track goes on from there.
        walk(700.0, speed = 1.4f); walk(715.0, speed = 1.4f)
        assertEquals(8, store.value.acceptedPointCount)

        // A manual pause stops the updates; finish closes the session and stops the service.
        service(LocationTrackingService.actionIntent(app, LocationTrackingService.ACTION_PAUSE))
        assertEquals(TrackingStatus.MANUAL_PAUSED, store.value.status)
        walk(150.0)
        assertEquals(8, store.value.acceptedPointCount)
        service(LocationTrackingService.actionIntent(app, LocationTrackingService.ACTION_FINISH))
        assertEquals(TrackingStatus.FINISHED, store.value.status)
    }

    @Test
    fun anAppUpdateRestartsTheGpsOfTheActiveSession() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        TrackingSessionStore.init(app)
        TrackingSessionStore.start("251", "Sentier des bords de Loire")
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        shadowOf(Looper.getMainLooper()).idle()
        val restore = shadowOf(app).nextStartedService
        assertEquals(LocationTrackingService.ACTION_RESTORE, restore.action)
        service(restore)
        walk(0.0); walk(25.0)
        assertEquals(2, TrackingSessionStore.snapshot.value.acceptedPointCount)
    }
}
