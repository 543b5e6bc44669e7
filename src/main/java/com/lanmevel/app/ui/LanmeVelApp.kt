/*
 * Serves as the app's root screen: it prepares the tracking and feature stores, then restores the
 * saved login and runs one non-forced update check. It hosts the navigation graph under a bottom
 * bar that hides during a GPS session on field screens, and it lays two dialogs over the content.
 * The update dialog follows AppUpdateRepository.state. The nearby-event dialog is filled by a
 * one-time lookup per trigger, using the last known location and EventRepository. Planner reloads
 * go through plannerReloadKey and plannerRestoreCachedRoute, which are shared with the bottom bar
 * and several planner-related destinations.
 */
package com.lanmevel.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import androidx.navigation.navDeepLink
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.lanmevel.app.data.auth.AuthRepository
import com.lanmevel.app.data.entitlements.FeatureAccess
import com.lanmevel.app.data.events.EventRepository
import com.lanmevel.app.data.update.AppUpdateManifest
import com.lanmevel.app.data.update.AppUpdateRepository
import com.lanmevel.app.data.update.AppUpdateState
import com.lanmevel.app.domain.model.Event
import com.lanmevel.app.domain.model.isPaused
import com.lanmevel.app.domain.model.TrackingStatus
import com.lanmevel.app.tracking.TrackingSessionStore
import com.lanmevel.app.ui.navigation.AppDestination
import com.lanmevel.app.ui.navigation.AppRoutes
import com.lanmevel.app.ui.theme.CheminDark
import com.lanmevel.app.ui.theme.CheminGreen
import com.lanmevel.app.ui.theme.CheminMuted
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * deepLinkUri is handed, with the nav controller and onDeepLinkHandled, to handleDeepLink each
 * time it changes, including when it is null.
 */
@Composable
fun LanmeVelApp(
    deepLinkUri: Uri? = null,
    onDeepLinkHandled: (Uri) -> Unit = {},
) {
    val context = LocalContext.current
    val navController = rememberNavController()
    // Counter that is bumped when the Planner tab is tapped while the planner is already showing;
    // planner-related destinations receive it so they can reload.
    val plannerReloadKey = remember { mutableIntStateOf(0) }
    // Set to false before every Planner tab action, so the planner opens without its cached route.
    val plannerRestoreCachedRoute = remember { mutableStateOf(false) }
    val destinations = AppDestination.entries
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Before the graph has a back stack entry, the route counts as Home, which keeps tab selection
    // and the nearby-event trigger defined on first frame.
    val currentRoute = backStackEntry?.destination?.route ?: AppDestination.Home.route

    // These run on every recomposition, ahead of the snapshot collection below.
    TrackingSessionStore.init(context)
    FeatureAccess.init(context)

    // Keyed on Unit, so it runs once while this composable stays in the composition; the session
    // restore finishes before the update check starts.
    LaunchedEffect(Unit) {
        AuthRepository.restorePersistentSession(context)
        AppUpdateRepository.check(context = context, force = false)
    }

    val session by TrackingSessionStore.snapshot.collectAsState()
    val updateState by AppUpdateRepository.state.collectAsState()
    // Holds the versionCode of an optional update the user postponed; 0 until one is dismissed,
    // and a newer versionCode shows the dialog again.
    var dismissedStartupUpdateCode by remember { mutableIntStateOf(0) }
    var nearbyEventAlert by remember { mutableStateOf<Event?>(null) }
    // One flag per trigger, so each of "home" and "explore" triggers at most one lookup while
    // these remembered values live.
    var nearbyEventAlertCheckedHome by remember { mutableStateOf(false) }
    var nearbyEventAlertCheckedExplore by remember { mutableStateOf(false) }
    // Id of the last event that was opened, dismissed or timed out; the same event is not shown
    // again.
    var dismissedNearbyEventId by remember { mutableStateOf<String?>(null) }
    // A paused session counts as active, so the bar stays hidden while paused.
    val isActiveGpsSession = session.status == TrackingStatus.ACTIVE || session.status.isPaused
    // Route strings are compared literally and must match the composable routes declared in the
    // NavHost below.
    val isTerrainScreen = currentRoute == "planner" ||
        currentRoute == AppDestination.Create.route ||
        currentRoute == "route/{routeId}/follow"
    // On masque la nav en GPS seulement sur les ecrans terrain.
    val hideBottomNavigation = isActiveGpsSession && isTerrainScreen

    // Home maps to "home"; Explore, "exploration" and "map" all map to "explore"; any other route
    // gives null and no lookup.
    val nearbyEventTrigger = when (currentRoute) {
        AppDestination.Home.route -> "home"
        AppDestination.Explore.route,
        "exploration",
        "map" -> "explore"

        else -> null
    }

    // Restarts when the trigger changes, for example Home to map gives "explore"; returning to
    // Home later finds its flag already set and does nothing.
    LaunchedEffect(nearbyEventTrigger) {
        val trigger = nearbyEventTrigger
            ?: return@LaunchedEffect
        val alreadyChecked = when (trigger) {
            "home" -> nearbyEventAlertCheckedHome
            "explore" -> nearbyEventAlertCheckedExplore
            else -> false
        }
        if (alreadyChecked) return@LaunchedEffect
        // Flags are set before the lookup, so a failed or empty lookup still counts as checked and
        // is not retried.
        when (trigger) {
            "home" -> nearbyEventAlertCheckedHome = true
            "explore" -> nearbyEventAlertCheckedExplore = true
        }
        val event = findNearbyUpcomingEvent(context)
            ?: return@LaunchedEffect
        if (event.id == dismissedNearbyEventId) return@LaunchedEffect
        nearbyEventAlert = event
        // Auto-hide after 10 s; if the user already closed the alert, the id no longer matches and
        // nothing changes. A route change during the wait cancels this effect, leaving the alert
        // shown and its id not recorded.
        delay(10_000)
        if (nearbyEventAlert?.id == event.id) {
            nearbyEventAlert = null
            dismissedNearbyEventId = event.id
        }
    }

    Scaffold(
        bottomBar = {
            if (!hideBottomNavigation) {
                // Each AppDestination entry gets one item, in declaration order.
                NavigationBar(containerColor = CheminDark) {
                    destinations.forEach { destination ->
                        val selected = destination.isSelectedFor(currentRoute)
                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                if (destination == AppDestination.Planner) {
                                    // Tapping Planner while on it bumps the reload key instead of
                                    // navigating, e.g. 3 becomes 4.
                                    if (currentRoute == AppDestination.Planner.route) {
                                        plannerRestoreCachedRoute.value = false
                                        plannerReloadKey.intValue++
                                    } else {
                                        plannerRestoreCachedRoute.value = false
                                        // Planner is opened without restoring saved state, so it
                                        // starts fresh rather than from its last stack.
                                        navController.navigateTopLevelRoute(AppDestination.Planner.route, shouldRestoreState = false)
                                    }
                                } else {
                                    // Other tabs restore their saved stacks, except Create, which
                                    // navigateTopLevel opens fresh.
                                    navController.navigateTopLevel(destination)
                                }
                            },
                            alwaysShowLabel = false,
                            icon = {
                                Icon(
                                    imageVector = destination.icon,
                                    contentDescription = destination.label,
                                    tint = if (selected) CheminGreen else CheminMuted,
                                    modifier = Modifier.size(26.dp),
                                )
                            },
                            label = { Text(destination.label, maxLines = 1) },
                        )
                    }
                }
            }
        },
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(CheminDark)
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            NavHost(
                navController = navController,
                startDestination = AppDestination.Home.route,
            ) {
                composable(AppDestination.Home.route) { HomeRoute(isActiveGpsSession, session, navController, plannerRestoreCachedRoute, plannerReloadKey) }
                composable(AppDestination.Explore.route) { ExplorerHubDestination(navController)(this, it) }
                composable("events") { with(EventsDestination(navController)) { invoke(it) } }
                // Besides the in-app route, both URL patterns open this screen, with {eventId}
                // filled from the link path.
                composable(
                    route = "events/{eventId}",
                    deepLinks = listOf(
                        navDeepLink { uriPattern = "https://hikeroute.example/events/{eventId}" },
                        navDeepLink { uriPattern = "https://hikeroute.example/evenements/{eventId}" },
                    ),
                ) { with(EventDetailDestination(navController)) { invoke(it) } }
                composable("exploration") { with(ExplorationDestination(navController, plannerRestoreCachedRoute, plannerReloadKey)) { invoke(it) } }
                composable("surprise") { SurpriseMeDestination(navController, plannerRestoreCachedRoute, plannerReloadKey)(this, it) }
                composable("community") { CommunityDestination(navController)(this, it) }
                composable(AppDestination.Planner.route) { PlannerRoute(navController, plannerReloadKey, plannerRestoreCachedRoute)(this, it) }
                composable("loop-generator") { LoopGeneratorRoute(navController, plannerRestoreCachedRoute, plannerReloadKey)(this, it) }
                composable("chemin-libre-plus") { LanmeVelPlusRoute(navController)(this, it) }
                composable("routes") { RoutesRoute(navController)(this, it) }
                composable("routes/favorites") { RoutesFlaggedRoute(navController)(this, it) }
                composable("routes/offline") { OfflineRoutesRoute(navController)(this, it) }
                composable("route/{routeId}") { RouteDetailDestination(navController)(this, it) }
                composable("route/{routeId}/trace") { RouteTraceDestination(navController)(this, it) }
                composable("route/{routeId}/follow") { FollowRouteDestination(navController)(this, it) }
                composable(AppDestination.Create.route) { RecordRouteDestination(navController)(this, it) }
                composable("map") { with(RouteMapDestination(navController)) { invoke(it) } }
                composable(AppDestination.Account.route) { with(AccountDestination(navController)) { invoke(it) } }
            }
            // Placed after the NavHost in the same Box, so the graph is set up when the deep link
            // is handled.
            LaunchedEffect(deepLinkUri) {
                handleDeepLink(deepLinkUri, navController, onDeepLinkHandled)
            }
        }
    }

    // Both dialogs are composed after the Scaffold and draw over it; each returns early when it
    // has nothing to show.
    StartupUpdateDialog(
        state = updateState,
        dismissedVersionCode = dismissedStartupUpdateCode,
        onUpdate = { manifest -> AppUpdateRepository.openUpdate(context, manifest) },
        onDismiss = { versionCode -> dismissedStartupUpdateCode = versionCode },
    )

    // Opening and dismissing both clear the alert and record its id; opening also navigates to the
    // event detail route.
    NearbyEventDialog(
        event = nearbyEventAlert,
        onOpen = { event ->
            nearbyEventAlert = null
            dismissedNearbyEventId = event.id
            navController.navigate(AppRoutes.eventDetail(event.id))
        },
        onDismiss = { event ->
            nearbyEventAlert = null
            dismissedNearbyEventId = event.id
        },
    )
}

@Composable
private fun NearbyEventDialog(
    event: Event?,
    onOpen: (Event) -> Unit,
    onDismiss: (Event) -> Unit,
) {
    // Nothing is drawn while no event is pending.
    val selectedEvent = event ?: return
    val density = LocalDensity.current
    // Font scale is pinned to 1 while pixel density is kept, so the dialog text sizes ignore the
    // system font-size setting.
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = density.density,
            fontScale = 1f,
        ),
    ) {
        // When distanceFromUserKm is null the distance suffix is empty, giving "<title> commence
        // bientot."; otherwise e.g. " a 3,2 km de vous" is inserted before the period.
        AlertDialog(
            onDismissRequest = { onDismiss(selectedEvent) },
            confirmButton = {
                Button(onClick = { onOpen(selectedEvent) }) {
                    Text("Voir l'evenement")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { onDismiss(selectedEvent) }) {
                    Text("Plus tard")
                }
            },
            title = {
                Text(
                    text = "Une randonnee a proximite",
                    color = CheminGreen,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 19.sp,
                )
            },
            text = {
                val distance = selectedEvent.distanceFromUserKm?.let { formatNearbyDistance(it) }
                    ?.let { " a $it de vous" }
                    .orEmpty()
                Text(
                    text = "${selectedEvent.title} commence bientot${distance}.",
                    color = CheminMuted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            },
            containerColor = CheminDark,
        )
    }
}

/**
 * Under 1 km the meters are truncated, e.g. 0.8476 gives "847 m"; from 1 km one decimal with a
 * French comma, e.g. 12.34 gives "12,3 km".
 */
internal fun formatNearbyDistance(km: Double): String =
    if (km < 1.0) "${(km * 1000).toInt()} m" else String.format(Locale.FRANCE, "%.1f km", km)

/**
 * Shows the version name and at most the first two release notes, each on its own line prefixed
 * with "- ".
 */
@Composable
private fun StartupUpdateDialog(
    state: AppUpdateState,
    dismissedVersionCode: Int,
    onUpdate: (AppUpdateManifest) -> Unit,
    onDismiss: (Int) -> Unit,
) {
    // Only the two update states produce a dialog; any other state returns before anything is
    // drawn.
    val manifest = when (state) {
        is AppUpdateState.UpdateAvailable -> state.manifest
        is AppUpdateState.MandatoryUpdate -> state.manifest
        else -> return
    }
    // A mandatory update ignores the dismissed code; an optional one stays hidden only for the
    // exact versionCode the user postponed.
    if (state !is AppUpdateState.MandatoryUpdate && dismissedVersionCode == manifest.versionCode) return

    // For a mandatory update, outside taps and back do nothing, so the dialog stays until the user
    // updates.
    AlertDialog(
        onDismissRequest = {
            if (state !is AppUpdateState.MandatoryUpdate) {
                onDismiss(manifest.versionCode)
            }
        },
        confirmButton = {
            Button(
                onClick = { onUpdate(manifest) },
                colors = ButtonDefaults.buttonColors(
                    containerColor = CheminGreen,
                    contentColor = CheminDark,
                ),
            ) {
                Text("Mettre a jour")
            }
        },
        dismissButton = {
            if (state !is AppUpdateState.MandatoryUpdate) {
                // Postponing records this versionCode in the caller, which then hides the dialog
                // on the next composition.
                OutlinedButton(onClick = { onDismiss(manifest.versionCode) }) {
                    Text("Plus tard")
                }
            }
        },
        title = {
            Text(
                text = if (state is AppUpdateState.MandatoryUpdate) "Mise a jour requise" else "Mise a jour disponible",
                color = CheminGreen,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 19.sp,
            )
        },
        text = {
            val notes = manifest.releaseNotes.take(2).joinToString(separator = "\n") { note -> "- $note" }
            Text(
                text = "Version ${manifest.versionName}\n$notes",
                color = CheminMuted,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        },
        containerColor = CheminDark,
    )
}

/**
 * Create is the only top-level destination opened without saving or restoring state.
 */
internal fun NavHostController.navigateTopLevel(destination: AppDestination) {
    navigateTopLevelRoute(destination.route, destination != AppDestination.Create)
}

internal fun NavHostController.navigateTopLevelRoute(route: String, shouldRestoreState: Boolean) {
    // Going Home pops back to the existing Home entry and discards the popped screens' state, so
    // tabs reopened after Home start fresh.
    if (route == AppDestination.Home.route) {
        navigate(AppDestination.Home.route) {
            popUpTo(AppDestination.Home.route) { inclusive = false; saveState = false }
            launchSingleTop = true
            restoreState = false
        }
        return
    }
    // Other routes pop down to Home first, so the stack is never deeper than Home plus one tab's
    // screens; launchSingleTop avoids a second copy of the same route on top.
    navigate(route) {
        popUpTo(AppDestination.Home.route) { saveState = shouldRestoreState }
        launchSingleTop = true
        restoreState = shouldRestoreState
    }
}

/**
 * A destination also counts as selected on its related routes, so its tab stays lit on screens
 * beneath it.
 */
internal fun AppDestination.isSelectedFor(currentRoute: String): Boolean =
    currentRoute == route || currentRoute in relatedRoutes

/**
 * Picks the event with the earliest start among the first page of 20 within 50 km; events with no
 * start time sort last. Any failure in the lookup gives null.
 */
private suspend fun findNearbyUpcomingEvent(context: Context): Event? {
    // Alerte opportuniste : seule la derniere position connue est utilisee, sans nouvelle demande de localisation.
    val location = lastKnownAppLocation(context) ?: return null
    return EventRepository()
        .getNearby(
            latitude = location.latitude,
            longitude = location.longitude,
            radiusKm = 50,
            pageSize = 20,
        )
        .getOrNull()
        ?.items
        ?.sortedWith(compareBy(nullsLast()) { it.startDateTime })
        ?.firstOrNull()
}

private fun lastKnownAppLocation(context: Context): Location? {
    val hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    val hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    // Either fine or coarse permission is enough; without both, no location is read.
    if (!hasFine && !hasCoarse) return null
    // A missing or differently typed location service also gives null.
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    // Reads the last fix of each enabled provider and keeps the most recent by time; any exception
    // thrown here becomes null.
    return runCatching {
        manager.getProviders(true)
            .mapNotNull { provider -> manager.getLastKnownLocation(provider) }
            .maxByOrNull { location -> location.time }
    }.getOrNull()
}
