/*
 * Sets up the app's only activity. It initialises the auth, live, settings and tracking stores
 * with the application context, restarts the location tracking service when a saved tracking
 * session is still running, and then hosts the Compose UI. A link URI from the launch intent, or
 * from any later intent, is kept in pendingDeepLink and passed to LanmeVelApp, which reports back
 * once it has consumed it. The keep-screen-on setting is collected as state and copied onto the
 * window flag.
 */
package com.lanmevel.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.lanmevel.app.data.auth.AuthSessionStore
import com.lanmevel.app.data.live.LiveSessionStore
import com.lanmevel.app.data.settings.AppSettingsRepository
import com.lanmevel.app.domain.model.TrackingStatus
import com.lanmevel.app.tracking.LocationTrackingService
import com.lanmevel.app.tracking.TrackingSessionStore
import com.lanmevel.app.ui.LanmeVelApp
import com.lanmevel.app.ui.theme.LanmeVelTheme

class MainActivity : ComponentActivity() {
    /**
     * Held in Compose state so a link set in onNewIntent recomposes the app and reaches
     * LanmeVelApp.
     */
    private var pendingDeepLink by mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pendingDeepLink = intent?.data
        AuthSessionStore.init(applicationContext)
        LiveSessionStore.init(applicationContext)
        AppSettingsRepository.init(applicationContext)
        TrackingSessionStore.init(applicationContext)
        // This must come after TrackingSessionStore.init, because restoreActiveTracking reads that
        // store's snapshot.
        restoreActiveTracking()
        enableEdgeToEdge()
        setContent {
            val keepScreenOn by AppSettingsRepository.keepScreenOn.collectAsState()

            // The effect is keyed on keepScreenOn, so it runs again each time the setting changes
            // and either sets or clears the flag. The dispose block is empty because the next run
            // overwrites the flag anyway.
            DisposableEffect(keepScreenOn) {
                if (keepScreenOn) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                onDispose { }
            }

            LanmeVelTheme {
                // The handled callback clears the pending link only if it still equals the
                // consumed URI. If onNewIntent delivers a newer link while an older one is being
                // handled, the newer link is not dropped.
                LanmeVelApp(
                    deepLinkUri = pendingDeepLink,
                    onDeepLinkHandled = { consumedUri ->
                        if (pendingDeepLink == consumedUri) {
                            pendingDeepLink = null
                        }
                    },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later reads of intent see this newest one, not the
        // intent the activity was first launched with.
        this.intent = intent
        pendingDeepLink = intent.data
    }

    /**
     * Only the ACTIVE and AUTO_PAUSED statuses start the service, with ACTION_RESTORE. Every other
     * status leaves tracking stopped.
     */
    private fun restoreActiveTracking() {
        when (TrackingSessionStore.snapshot.value.status) {
            TrackingStatus.ACTIVE,
            TrackingStatus.AUTO_PAUSED,
            -> ContextCompat.startForegroundService(
                applicationContext,
                LocationTrackingService.actionIntent(applicationContext, LocationTrackingService.ACTION_RESTORE),
            )
            else -> Unit
        }
    }
}
