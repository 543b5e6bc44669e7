/*
 * Runs as a foreground location service driven by action intents, turning each action into a
 * TrackingSessionStore call plus starting or stopping location updates. Every fix from the GPS or
 * network provider is passed to TrackingSessionStore.recordLocation, then the notification is
 * rebuilt from the store's current snapshot, so the store is the state both the commands and the
 * notification read. Problems such as a missing permission, disabled providers or a failed request
 * are not thrown but written to the store with updateIssue. Callers build intents with the
 * companion helpers, and START needs a non-blank route id and title or the service stops at once.
 */
package com.lanmevel.app.tracking

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.lanmevel.app.R
import com.lanmevel.app.data.live.LiveTrackingUploader
import com.lanmevel.app.domain.model.TrackingStatus
import com.lanmevel.app.domain.model.isPaused
import java.util.Locale

class LocationTrackingService : Service(), LocationListener {
    /**
     * Resolved on first use, once the service's context is attached.
     */
    private val locationManager by lazy {
        getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    override fun onCreate() {
        super.onCreate()
        // The store is initialised before any command handler reads or writes it.
        TrackingSessionStore.init(applicationContext)
        // The channel must exist before startForeground posts a notification on it.
        ensureChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // Missing extras become empty strings, so a null and a blank value both reach the
                // stop branch below.
                val routeId = intent.getStringExtra(EXTRA_ROUTE_ID).orEmpty()
                val routeTitle = intent.getStringExtra(EXTRA_ROUTE_TITLE).orEmpty()
                if (routeId.isBlank() || routeTitle.isBlank()) {
                    stopSelf()
                    return START_NOT_STICKY
                }
                // The store is updated before the notification is built, so the first foreground
                // notification already shows this route's title and status.
                TrackingSessionStore.start(routeId, routeTitle)
                startInForeground()
                requestUpdates()
            }
            // Only location updates stop; the service stays in the foreground and its notification
            // is refreshed to show the paused status.
            ACTION_PAUSE -> {
                TrackingSessionStore.pause()
                removeUpdates()
                updateNotification()
            }
            // If permission or providers are gone by now, requestUpdates records an issue while
            // the store still counts the session as resumed.
            ACTION_RESUME -> {
                TrackingSessionStore.resume()
                requestUpdates()
                updateNotification()
            }
            ACTION_FINISH -> {
                // The session and uploader are finished first, then the listener is removed and
                // the notification dropped before the service stops.
                TrackingSessionStore.finish()
                LiveTrackingUploader.finish()
                removeUpdates()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            ACTION_START_RECORDING -> {
                // A missing or blank activity falls back to "Autre".
                val activity = intent.getStringExtra(EXTRA_ACTIVITY).orEmpty().ifBlank { "Autre" }
                TrackingSessionStore.startRecording(activity)
                startInForeground()
                requestUpdates()
            }
            ACTION_RESTORE -> {
                val snapshot = TrackingSessionStore.snapshot.value
                // Only ACTIVE and AUTO_PAUSED sessions go back to the foreground with updates; any
                // other status, a manually paused one included, stops the service.
                if (snapshot.status == TrackingStatus.ACTIVE || snapshot.status == TrackingStatus.AUTO_PAUSED) {
                    startInForeground()
                    requestUpdates()
                } else {
                    stopSelf()
                }
            }
        }
        // Every path except a rejected START returns START_STICKY, so the system may restart the
        // service with a null intent, which matches no branch and does nothing.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Unregisters the listener so the LocationManager stops calling this service once it is
        // destroyed.
        removeUpdates()
        super.onDestroy()
    }

    override fun onLocationChanged(location: Location) {
        // Fixes from both providers arrive here, and the notification is rebuilt each time so the
        // distance stays current.
        TrackingSessionStore.recordLocation(location)
        updateNotification()
    }

    override fun onProviderDisabled(provider: String) {
        // Reported for either provider, even while the other one may still be delivering fixes.
        TrackingSessionStore.updateIssue("GPS desactive.")
    }

    private fun startInForeground() {
        val notification = buildNotification()
        // From API 29 the location type is passed with startForeground; older versions use the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun updateNotification() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting again with the foreground id replaces that notification in place, and
        // setOnlyAlertOnce keeps the repeat silent.
        manager.notify(NOTIFICATION_ID, buildNotification())
    }

    private fun requestUpdates() {
        // Without permission no listener is registered and only the issue is stored.
        if (!hasLocationPermission()) {
            TrackingSessionStore.updateIssue("Permission localisation refusee.")
            return
        }
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // Either provider alone is enough to continue.
        if (!gpsEnabled && !networkEnabled) {
            TrackingSessionStore.updateIssue("GPS desactive.")
            return
        }
        // Both providers feed the same listener, GPS every 3 s and network every 5 s, with a
        // minimum distance of 0 so fixes come even without movement; if the GPS request succeeds
        // and the network one throws, GPS stays registered and the issue is still stored.
        runCatching {
            if (gpsEnabled) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    3_000L,
                    0f,
                    this,
                )
            }
            if (networkEnabled) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    5_000L,
                    0f,
                    this,
                )
            }
        }.onFailure {
            TrackingSessionStore.updateIssue("Impossible de demarrer le GPS.")
        }
    }

    private fun removeUpdates() {
        // Errors are swallowed so pause, finish and destroy carry on even if removal throws.
        runCatching { locationManager.removeUpdates(this) }
    }

    private fun hasLocationPermission(): Boolean {
        // A grant of either fine or coarse location counts as permission.
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
    }

    private fun buildNotification(): Notification {
        val snapshot = TrackingSessionStore.snapshot.value
        // Without a route title the default label is used as the title.
        val title = snapshot.routeTitle ?: "Parcours en cours"
        val status = when (snapshot.status) {
            TrackingStatus.ACTIVE -> "Parcours en cours"
            TrackingStatus.AUTO_PAUSED -> "Pause automatique"
            TrackingStatus.MANUAL_PAUSED,
            TrackingStatus.PAUSED -> "Parcours en pause"
            TrackingStatus.FINISHED -> "Sortie terminee"
            TrackingStatus.NOT_STARTED -> "Suivi pret"
        }
        // With Locale.FRANCE the decimal separator is a comma: 12345 m gives 12.345, printed as
        // "12,3 km parcourus".
        val distance = String.format(
            Locale.FRANCE,
            "%.1f km parcourus",
            snapshot.distanceMeters / 1000.0,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_chemin)
            .setContentTitle("Chemin Libre")
            .setContentText("$status - $title - $distance")
            .setStyle(NotificationCompat.BigTextStyle().bigText("$status\n$title\n$distance"))
            .setOngoing(snapshot.status == TrackingStatus.ACTIVE || snapshot.status.isPaused)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun ensureChannel() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Suivi de parcours",
            NotificationManager.IMPORTANCE_LOW,
        )
        // Creating a channel whose id already exists does not add a second one, so calling this on
        // every onCreate is harmless.
        manager.createNotificationChannel(channel)
    }

    companion object {
        private const val CHANNEL_ID = "route-tracking"
        /**
         * The same id is used by startForeground and notify, which is what lets updates replace
         * the foreground notification.
         */
        private const val NOTIFICATION_ID = 41
        private const val EXTRA_ROUTE_ID = "route_id"
        private const val EXTRA_ROUTE_TITLE = "route_title"

        /**
         * Actions without extras can be sent through actionIntent; START and START_RECORDING carry
         * extras and have their own builders.
         */
        const val ACTION_START = "com.lanmevel.app.tracking.START"
        const val ACTION_PAUSE = "com.lanmevel.app.tracking.PAUSE"
        const val ACTION_RESUME = "com.lanmevel.app.tracking.RESUME"
        const val ACTION_FINISH = "com.lanmevel.app.tracking.FINISH"
        const val ACTION_START_RECORDING = "com.lanmevel.app.tracking.START_RECORDING"
        const val ACTION_RESTORE = "com.lanmevel.app.tracking.RESTORE"
        private const val EXTRA_ACTIVITY = "activity"

        fun startIntent(context: Context, routeId: String, routeTitle: String): Intent {
            return Intent(context, LocationTrackingService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_ROUTE_ID, routeId)
                .putExtra(EXTRA_ROUTE_TITLE, routeTitle)
        }

        fun actionIntent(context: Context, action: String): Intent {
            return Intent(context, LocationTrackingService::class.java).setAction(action)
        }

        fun startRecordingIntent(context: Context, activity: String): Intent {
            return Intent(context, LocationTrackingService::class.java)
                .setAction(ACTION_START_RECORDING)
                .putExtra(EXTRA_ACTIVITY, activity)
        }
    }
}
