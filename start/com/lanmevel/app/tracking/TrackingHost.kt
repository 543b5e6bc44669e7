package com.lanmevel.app.tracking

import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The device's part in GPS jobs: one service instance receives the intents the app sends, and fixes come through the LocationManager. */
class TrackingHost(private val app: Application) {
    private var service: ServiceController<LocationTrackingService>? = null

    fun runStartedServices() {
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val controller = service ?: Robolectric.buildService(LocationTrackingService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, 1)
        }
    }

    /** The device's next fix, [seconds] after the previous one. */
    fun fix(lat: Double, lng: Double, seconds: Long = 3) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 6f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(Looper.getMainLooper()).idle()
    }
}
