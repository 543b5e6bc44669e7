/*
 * After an app update, restarts the location tracking service in restore mode when the stored
 * session was ACTIVE or AUTO_PAUSED.
 */
package com.lanmevel.app.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.lanmevel.app.domain.model.TrackingStatus

class TrackingRestoreReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        // The store is initialised before its snapshot is read, as this receiver can be the first
        // component running after the update.
        TrackingSessionStore.init(context)
        val snapshot = TrackingSessionStore.snapshot.value
        if (snapshot.status == TrackingStatus.ACTIVE || snapshot.status == TrackingStatus.AUTO_PAUSED) {
            ContextCompat.startForegroundService(
                context,
                LocationTrackingService.actionIntent(context, LocationTrackingService.ACTION_RESTORE),
            )
        }
    }
}
