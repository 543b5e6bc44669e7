/*
 * Shows an interactive osmdroid map for live GPS tracking, with a route line, a recorded-track
 * line, route and incident markers, and a user overlay. The camera can follow the user, look ahead
 * along the direction of travel and rotate the map. The composable keeps its camera state in
 * remembered Compose state. On each AndroidView update pass it re-syncs the overlays through
 * renderDynamicOverlays. Then, when a new fix arrives and the camera is not FREE, it picks a zoom
 * from recent speed, animates to a point ahead of the user and may rotate the map. A terrain
 * profile chosen from the activity hint tunes every zoom, look-ahead and bearing threshold, and
 * spherical helpers supply distances, bearings and destination points. A gesture or a zoom button
 * switches the camera to FREE, which shows a recenter button that goes through RECENTERING and
 * back to FOLLOW.
 */
package com.lanmevel.app.ui.components

import android.content.Context
import android.util.Log
import android.view.MotionEvent
import androidx.core.view.doOnLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lanmevel.app.domain.model.TrackingLocation
import com.lanmevel.app.ui.theme.cheminDark
import com.lanmevel.app.ui.theme.cheminGreen
import com.lanmevel.app.ui.theme.cheminSurface
import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * recenterRequest works as a counter: each new positive value that differs from the last one seen
 * triggers one recenter. orientationMode decides whether the map rotates to the travel bearing or
 * stays at north.
 */
@Composable
fun DynamicGpsMap(
    modifier: Modifier = Modifier,
    userLocation: TrackingLocation?,
    recordedTrack: List<TrackingLocation> = emptyList(),
    routeTrack: List<DynamicMapPoint> = emptyList(),
    routeMarkers: List<DynamicMapPoint> = emptyList(),
    incidentMarkers: List<DynamicMapPoint> = emptyList(),
    followWhenActive: Boolean = true,
    orientationMode: DynamicMapOrientationMode = DynamicMapOrientationMode.DIRECTION_UP,
    recenterRequest: Int = 0,
    initialZoom: Double = 17.0,
    activityHint: String? = null,
    routeColor: Int = TrailMapStyles.RouteToFollow.color,
    recordedColor: Int = TrailMapStyles.RecordedTrack.color
) {
    // Keyed on activityHint, so the profile is rebuilt only when the hint changes.
    val terrainProfile = remember(activityHint) { terrainProfileFor(activityHint) }
    var mapView by remember { mutableStateOf<MapView?>(null) }
    // Remembered without a key, so a later change to followWhenActive does not reset the mode,
    // although the follow block below still checks the flag on every update.
    var cameraMode by remember { mutableStateOf(if (followWhenActive) DynamicCameraMode.FOLLOW else DynamicCameraMode.FREE) }
    // Last bearing that passed the reliability checks, used as the fallback when the current fix
    // yields none.
    var lastBearing by remember { mutableStateOf<Double?>(null) }
    var smoothedBearing by remember { mutableStateOf<Double?>(null) }
    // Identifies the last fix that the follow logic handled, so recompositions that bring no new
    // fix do not move the camera again.
    var lastCameraLocationKey by remember { mutableStateOf<String?>(null) }
    // Position where the camera was last animated to, compared against MIN_CAMERA_MOVE_METERS to
    // decide whether a new fix is worth moving for.
    var lastCameraLocation by remember { mutableStateOf<TrackingLocation?>(null) }
    // Seeded with the current value, so a nonzero request that is already present at first
    // composition does not trigger a recenter.
    var lastRecenterRequest by remember { mutableStateOf(recenterRequest) }
    // Zoom picked with the buttons; while it is non-null it overrides stableZoom and freezes
    // automatic zoom, and a recenter clears it.
    var manualZoom by remember { mutableStateOf<Double?>(null) }
    // Automatic zoom, changed only when the target differs by at least MIN_ZOOM_DELTA, so small
    // speed swings don't make the zoom jitter.
    var stableZoom by remember { mutableStateOf(initialZoom) }
    // Null until the map has been rotated once; shouldApplyOrientation compares new targets
    // against it.
    var lastAppliedOrientation by remember { mutableStateOf<Double?>(null) }
    // Remembered, so the same polyline, marker and user-overlay objects are reused across
    // recompositions instead of being re-added.
    val overlays = remember { DynamicMapOverlays() }
    // lastBearing is read when the block runs, so a fix that yields no bearing keeps the previous
    // good heading.
    val reliableBearing = remember(recordedTrack.size, userLocation) {
        computeReliableBearing(recordedTrack, userLocation, terrainProfile) ?: lastBearing
    }

    // This runs once per fix (the same keys as reliableBearing), so each fix moves smoothedBearing
    // one step toward it.
    LaunchedEffect(recordedTrack.size, userLocation) {
        // Null bearings are skipped, so smoothedBearing holds its last value through unreliable
        // fixes.
        if (reliableBearing != null) {
            lastBearing = reliableBearing
            smoothedBearing = smoothBearing(smoothedBearing, reliableBearing, terrainProfile)
        }
    }

    Box(modifier = modifier) {
        AndroidView(
            factory = { viewContext ->
                // Any user gesture on the map stops following the user.
                newDynamicMap(viewContext) {
                    // A gesture during a recenter cancels it too, so the user's pan wins over the
                    // pending animation.
                    if (cameraMode == DynamicCameraMode.FOLLOW || cameraMode == DynamicCameraMode.RECENTERING) {
                        cameraMode = DynamicCameraMode.FREE
                    }
                }.also { map ->
                    mapView = map
                    Log.d(MAP_LOG_TAG, "MapView created ${System.identityHashCode(map)}")
                    // Runs only in the factory; later updates never reseed the camera, they only
                    // follow.
                    seedInitialCamera(map, routeTrack, recordedTrack, userLocation, initialZoom)
                }
            },
            modifier = Modifier.matchParentSize(),
            update = { map ->
                mapView = map
                renderDynamicOverlays(
                    map = map,
                    overlays = overlays,
                    routeTrack = routeTrack,
                    recordedTrack = recordedTrack,
                    routeMarkers = routeMarkers,
                    incidentMarkers = incidentMarkers,
                    userLocation = userLocation,
                    bearing = smoothedBearing ?: reliableBearing,
                    routeColor = routeColor,
                    recordedColor = recordedColor
                )

                if (recenterRequest != lastRecenterRequest && recenterRequest > 0) {
                    // Clearing manualZoom hands the zoom back to terrainZoomFor for the recentered
                    // camera.
                    cameraMode = DynamicCameraMode.RECENTERING
                    manualZoom = null
                    lastRecenterRequest = recenterRequest
                }

                val locationKey = userLocation?.let { location ->
                    "%.6f:%.6f:%d".format(
                        Locale.US,
                        location.latitude,
                        location.longitude,
                        location.timestampMillis
                    )
                }

                if (
                    followWhenActive &&
                    userLocation != null &&
                    locationKey != lastCameraLocationKey &&
                    cameraMode != DynamicCameraMode.FREE
                ) {
                    // Uses stableZoom as the fallback, so without a recent speed the zoom stays
                    // put unless terrainZoomFor replaces it.
                    val targetZoom = terrainZoomFor(recordedTrack, stableZoom, terrainProfile)
                    // Example: with stableZoom 17.0, a target of 16.75 (delta 0.25) is ignored,
                    // while 16.6 (delta 0.4) is adopted.
                    if (manualZoom == null && abs(targetZoom - stableZoom) >= MIN_ZOOM_DELTA) {
                        stableZoom = targetZoom
                    }

                    val activeZoom = manualZoom ?: stableZoom
                    // True on the first followed fix, because there is no previous camera point,
                    // and after any move of 2.5 m or more.
                    val shouldRecenter = lastCameraLocation?.let { previous ->
                        distanceMeters(
                            previous.latitude,
                            previous.longitude,
                            userLocation.latitude,
                            userLocation.longitude
                        ) >= MIN_CAMERA_MOVE_METERS
                    } ?: true

                    // RECENTERING forces the animation even when the user has not moved.
                    if (shouldRecenter || cameraMode == DynamicCameraMode.RECENTERING) {
                        // The center is shifted ahead only in DIRECTION_UP mode; in NORTH_UP it is
                        // the user's own position.
                        map.controller.animateTo(
                            followCenter(
                                location = userLocation,
                                bearing = if (orientationMode == DynamicMapOrientationMode.DIRECTION_UP) smoothedBearing ?: reliableBearing else null,
                                zoom = activeZoom,
                                profile = terrainProfile
                            ),
                            activeZoom,
                            900L
                        )
                        // Updated only when the camera actually moves, so small drifts add up
                        // until they are 2.5 m from the last camera point.
                        lastCameraLocation = userLocation
                    }

                    // DIRECTION_UP uses only the smoothed bearing, so nothing rotates until the
                    // first smoothing step has run.
                    val targetOrientation = if (orientationMode == DynamicMapOrientationMode.DIRECTION_UP) smoothedBearing else 0.0
                    val speedMetersPerSecond = recentSpeedMetersPerSecond(recordedTrack)
                    if (
                        targetOrientation != null &&
                        shouldApplyOrientation(
                            previous = lastAppliedOrientation,
                            next = targetOrientation,
                            mode = orientationMode,
                            profile = terrainProfile,
                            speedMetersPerSecond = speedMetersPerSecond
                        )
                    ) {
                        // Negated so the travel bearing points to the top of the screen.
                        map.setMapOrientation(-targetOrientation.toFloat())
                        lastAppliedOrientation = targetOrientation
                    }

                    // Recorded whether or not the camera moved, so the same fix is never handled
                    // twice.
                    lastCameraLocationKey = locationKey
                    // RECENTERING lasts for exactly one handled fix.
                    if (cameraMode == DynamicCameraMode.RECENTERING) {
                        cameraMode = DynamicCameraMode.FOLLOW
                    }
                }
            }
        )

        // Each button stores the zoom the map reports right after the zoom call as manualZoom, and
        // drops the camera to FREE.
        MapZoomControls(
            onZoomIn = {
                mapView?.controller?.zoomIn()
                manualZoom = mapView?.zoomLevelDouble
                cameraMode = DynamicCameraMode.FREE
            },
            onZoomOut = {
                mapView?.controller?.zoomOut()
                manualZoom = mapView?.zoomLevelDouble
                cameraMode = DynamicCameraMode.FREE
            },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp)
        )

        // The button appears only in FREE mode and only when there is a fix to return to.
        if (cameraMode == DynamicCameraMode.FREE && userLocation != null) {
            Button(
                onClick = {
                    cameraMode = DynamicCameraMode.RECENTERING
                    manualZoom = null
                    mapView?.let { map ->
                        val zoom = terrainZoomFor(recordedTrack, initialZoom, terrainProfile)
                        // Zoom here falls back to initialZoom instead of stableZoom, and the
                        // rotation below is applied at once without the shouldApplyOrientation
                        // thresholds.
                        map.controller.animateTo(
                            followCenter(
                                location = userLocation,
                                bearing = if (orientationMode == DynamicMapOrientationMode.DIRECTION_UP) smoothedBearing ?: reliableBearing else null,
                                zoom = zoom,
                                profile = terrainProfile
                            ),
                            zoom,
                            900L
                        )
                        // RECENTERING set above stays active until the update pass handles the
                        // next new fix and then switches to FOLLOW.
                        val targetOrientation = if (orientationMode == DynamicMapOrientationMode.DIRECTION_UP) smoothedBearing else 0.0
                        targetOrientation?.let {
                            map.setMapOrientation(-it.toFloat())
                            lastAppliedOrientation = it
                        }
                    }
                },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp)
                    .width(104.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = cheminGreen,
                    contentColor = cheminDark
                ),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
            ) {
                Text("Recentrer", fontSize = 10.sp, lineHeight = 10.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

/**
 * Stacks the zoom-in and zoom-out buttons on a translucent rounded panel.
 */
@Composable
private fun MapZoomControls(
    onZoomIn: () -> Unit,
    onZoomOut: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .background(cheminSurface.copy(alpha = 0.90f), RoundedCornerShape(8.dp))
            .padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        MapZoomButton(label = "+", onClick = onZoomIn)
        MapZoomButton(label = "-", onClick = onZoomOut)
    }
}

/**
 * A 30 dp rounded tap target with a centered glyph.
 */
@Composable
private fun MapZoomButton(
    label: String,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(30.dp)
            .background(cheminDark.copy(alpha = 0.96f), RoundedCornerShape(7.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = cheminGreen,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 20.sp
        )
    }
}

/**
 * Wraps the shared map factory with a touch listener that reports gesture starts through
 * onUserGesture.
 */
private fun newDynamicMap(context: Context, onUserGesture: () -> Unit): MapView {
    return newCheminOsmMap(context, interactive = true).apply {
        setOnTouchListener { touchView, event ->
            // Keep scrolling parents from stealing the gesture while the map is touched.
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_DOWN -> touchView.parent?.requestDisallowInterceptTouchEvent(true)

                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> touchView.parent?.requestDisallowInterceptTouchEvent(false)
            }

            // Only down events fire the callback, once per finger, not on every move.
            if (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                onUserGesture()
            }
            // Returning false lets MapView handle the touch itself, so panning and pinching still
            // work.
            false
        }
    }
}

/**
 * Chooses the first center in priority order: live fix, then last recorded point, then the route's
 * bounds or its single point; with none of these the map keeps its default.
 */
private fun seedInitialCamera(
    map: MapView,
    routeTrack: List<DynamicMapPoint>,
    recordedTrack: List<TrackingLocation>,
    userLocation: TrackingLocation?,
    initialZoom: Double
) {
    when {
        userLocation != null -> {
            map.controller.setZoom(initialZoom)
            map.controller.setCenter(GeoPoint(userLocation.latitude, userLocation.longitude))
        }
        recordedTrack.isNotEmpty() -> {
            val last = recordedTrack.last()
            map.controller.setZoom(initialZoom)
            map.controller.setCenter(GeoPoint(last.latitude, last.longitude))
        }
        // Two or more route points are fitted to the view rather than centered at a fixed zoom.
        routeTrack.size >= 2 -> zoomToBounds(map, routeTrack.map { GeoPoint(it.latitude, it.longitude) })
        routeTrack.size == 1 -> {
            map.controller.setZoom(initialZoom)
            map.controller.setCenter(GeoPoint(routeTrack.first().latitude, routeTrack.first().longitude))
        }
    }
}

/**
 * On the first call the overlays are added in this order (route, recorded, route markers,
 * incidents, user), and later calls add only what is missing.
 */
private fun renderDynamicOverlays(
    map: MapView,
    overlays: DynamicMapOverlays,
    routeTrack: List<DynamicMapPoint>,
    recordedTrack: List<TrackingLocation>,
    routeMarkers: List<DynamicMapPoint>,
    incidentMarkers: List<DynamicMapPoint>,
    userLocation: TrackingLocation?,
    bearing: Double?,
    routeColor: Int,
    recordedColor: Int
) {
    // Style is reapplied on every call, so color or width changes take effect without rebuilding
    // the line.
    ensurePolyline(map, overlays.routePolyline, routeColor, TrailMapStyles.RouteToFollow.width)
    // The key holds only the size and the endpoints, so setPoints runs only when one of them
    // changes.
    val nextRouteKey = polylineKey(routeTrack)
    if (nextRouteKey != overlays.routePolylineKey) {
        // A route with fewer than two points is drawn as an empty line.
        overlays.routePolyline.setPoints(
            routeTrack.map { GeoPoint(it.latitude, it.longitude) }.takeIf { it.size >= 2 } ?: emptyList()
        )
        overlays.routePolylineKey = nextRouteKey
    }

    ensurePolyline(map, overlays.recordedPolyline, recordedColor, TrailMapStyles.RecordedTrack.width)
    updateRecordedPolyline(overlays, recordedTrack)

    syncMarkers(map, overlays.routeMarkers, routeMarkers)
    syncMarkers(map, overlays.incidentMarkers, incidentMarkers)

    // Passes the smoothed bearing when one exists, else the raw reliable one.
    overlays.userOverlay.animateTo(userLocation, bearing)
    if (!map.overlays.contains(overlays.userOverlay)) {
        map.overlays.add(overlays.userOverlay)
    }

    // Requests a redraw after all the overlay changes.
    map.invalidate()
}

/**
 * Adds the polyline only if it is absent, so repeated calls never stack duplicates.
 */
private fun ensurePolyline(map: MapView, polyline: Polyline, color: Int, width: Float) {
    polyline.outlinePaint.apply {
        this.color = color
        strokeWidth = width
        isAntiAlias = true
    }
    if (!map.overlays.contains(polyline)) {
        map.overlays.add(polyline)
    }
}

/**
 * Keeps overlays.recordedPoints in step with the track by size. Example: 10 stored points and 11
 * incoming append one point, 10 and 10 return early, and 10 and 5 or 10 and 13 rebuild the list.
 */
private fun updateRecordedPolyline(overlays: DynamicMapOverlays, recordedTrack: List<TrackingLocation>) {
    val previousSize = overlays.recordedPoints.size
    when {
        recordedTrack.size == previousSize -> return
        // A single new fix is appended instead of rebuilding the whole line.
        recordedTrack.size == previousSize + 1 -> {
            val last = recordedTrack.last()
            overlays.recordedPoints.add(GeoPoint(last.latitude, last.longitude))
        }
        else -> {
            overlays.recordedPoints.clear()
            overlays.recordedPoints.addAll(recordedTrack.map { GeoPoint(it.latitude, it.longitude) })
        }
    }
    // A track with fewer than two points is drawn as empty.
    overlays.recordedPolyline.setPoints(
        overlays.recordedPoints.takeIf { it.size >= 2 } ?: emptyList()
    )
}

/**
 * Reuses markers by index: extras are trimmed from the end, missing ones are created and added,
 * then every marker gets its point's position and title.
 */
private fun syncMarkers(
    map: MapView,
    markers: MutableList<Marker>,
    points: List<DynamicMapPoint>
) {
    while (markers.size > points.size) {
        val marker = markers.removeAt(markers.lastIndex)
        map.overlays.remove(marker)
    }
    while (markers.size < points.size) {
        val marker = Marker(map).apply {
            // Anchored at its bottom center, so the pin's tip sits on the coordinate.
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
        }
        markers.add(marker)
        map.overlays.add(marker)
    }
    points.forEachIndexed { index, point ->
        markers[index].apply {
            position = GeoPoint(point.latitude, point.longitude)
            title = point.title
        }
    }
}

/**
 * Cheap change key: size plus the endpoints to six decimals, or "empty" for no points.
 */
private fun polylineKey(points: List<DynamicMapPoint>): String {
    if (points.isEmpty()) return "empty"
    val first = points.first()
    val last = points.last()
    return "${points.size}:${first.latitude.format6()},${first.longitude.format6()}:${last.latitude.format6()},${last.longitude.format6()}"
}

private fun Double.format6(): String = String.format(Locale.US, "%.6f", this)

/**
 * Linear interpolation; for example start 10, end 20 and progress 0.5 give 15.
 */
internal fun lerp(start: Double, end: Double, progress: Double): Double = start + (end - start) * progress

/**
 * Moves one step from previous toward next along the shorter arc. Example: previous 350 and next
 * 10 give delta ((10 − 350 + 540) % 360) − 180 = 20; with a smoothing factor of 0.5 the result is
 * (350 + 10 + 360) % 360 = 0.
 */
private fun smoothBearing(previous: Double?, next: Double, profile: TerrainMapProfile): Double {
    if (previous == null) return next
    // Shortest signed angle between the two bearings, in [-180, 180).
    val delta = ((next - previous + 540.0) % 360.0) - 180.0
    // Small heading changes below the profile threshold are ignored, so GPS noise doesn't wobble
    // the map.
    if (abs(delta) < profile.ignoredBearingDeltaDegrees) return previous
    // previous lies in [0, 360) and the step in [-180, 180), so adding 360 keeps the sum positive
    // before the modulo.
    return (previous + delta * profile.bearingSmoothing + 360.0) % 360.0
}

/**
 * Decides whether to rotate the map on this fix.
 */
private fun shouldApplyOrientation(
    previous: Double?,
    next: Double,
    mode: DynamicMapOrientationMode,
    profile: TerrainMapProfile,
    speedMetersPerSecond: Double?
): Boolean {
    // NORTH_UP rotates only until 0 has been applied once; a null previous counts as not yet at 0.
    if (mode == DynamicMapOrientationMode.NORTH_UP) return previous != 0.0
    // When speed is unknown or too low to trust the heading, the map rotates only if it never has,
    // and otherwise keeps its last rotation.
    if ((speedMetersPerSecond ?: 0.0) < profile.minBearingSpeedMetersPerSecond) return previous == null
    if (previous == null) return true
    // Absolute shortest angle. Example: previous 10 and next 350 give |((350 − 10 + 540) % 360) −
    // 180| = |160 − 180| = 20.
    val delta = abs(((next - previous + 540.0) % 360.0) - 180.0)
    return delta >= profile.orientationDeltaDegrees
}

/**
 * Picks a zoom from recent speed tiers. With no speed, a fallback below 12 or within 1.5 of 17
 * becomes the base zoom: 11 and 16.0 both give baseZoom, while 18.6 is kept.
 */
private fun terrainZoomFor(
    recordedTrack: List<TrackingLocation>,
    fallback: Double,
    profile: TerrainMapProfile
): Double {
    // Without a recent speed, an implausible or default fallback is replaced by the profile's base zoom.
    val speed = recentSpeedMetersPerSecond(recordedTrack) ?: return if (fallback < 12.0 || abs(fallback - 17.0) < 1.5) profile.baseZoom else fallback
    return when {
        speed < profile.slowSpeedMetersPerSecond -> profile.baseZoom
        speed < profile.fastSpeedMetersPerSecond -> profile.normalZoom
        else -> profile.fastZoom
    }
}

/**
 * Shifts the camera center ahead along the bearing by a distance tied to zoom: close at 17 and up,
 * normal from 16.3, far below that.
 */
private fun followCenter(
    location: TrackingLocation,
    bearing: Double?,
    zoom: Double,
    profile: TerrainMapProfile
): GeoPoint {
    val aheadMeters = when {
        bearing == null -> 0.0
        zoom >= 17.0 -> profile.closeAheadMeters
        zoom >= 16.3 -> profile.normalAheadMeters
        else -> profile.farAheadMeters
    }
    // With no bearing, or a non-positive look-ahead, the camera centers on the user.
    if (aheadMeters <= 0.0 || bearing == null) {
        return GeoPoint(location.latitude, location.longitude)
    }
    return destinationPoint(location.latitude, location.longitude, bearing, aheadMeters)
}

/**
 * Bearing from the newest earlier fix that lies farther than the profile's minimum distance to the
 * current fix, or null. The result is also null when the fix is less accurate than 80 m or the
 * implied speed is too low; a fix with no accuracy value passes.
 */
private fun computeReliableBearing(
    points: List<TrackingLocation>,
    location: TrackingLocation?,
    profile: TerrainMapProfile
): Double? {
    val current = location ?: return null
    if ((current.accuracyMeters ?: 0f) > 80f) return null
    val previous = points
        .asReversed()
        .firstOrNull { candidate ->
            candidate.timestampMillis < current.timestampMillis &&
                distanceMeters(candidate.latitude, candidate.longitude, current.latitude, current.longitude) > profile.minBearingDistanceMeters
        } ?: return null
    // Clamped to at least one second, so fixes a fraction of a second apart do not inflate the
    // speed.
    val elapsedSeconds = ((current.timestampMillis - previous.timestampMillis) / 1000.0).coerceAtLeast(1.0)
    val distance = distanceMeters(previous.latitude, previous.longitude, current.latitude, current.longitude)
    val speed = distance / elapsedSeconds
    if (speed < profile.minBearingSpeedMetersPerSecond) return null
    return bearingBetween(previous.latitude, previous.longitude, current.latitude, current.longitude)
}

/**
 * Matches lowercase substrings of the hint and the first matching branch wins, so a hint
 * containing both "route" and "vtt" gets the road profile; a null or blank hint gets the default
 * branch.
 */
private fun terrainProfileFor(activityHint: String?): TerrainMapProfile {
    val normalized = activityHint.orEmpty().lowercase(Locale.ROOT)
    return when {
        "route" in normalized || "velo route" in normalized || "vélo route" in normalized -> TerrainMapProfile(
            16.7,
            16.35,
            15.95,
            3.8,
            8.5,
            1.2,
            9.0,
            5.0,
            9.0,
            0.3,
            65.0,
            110.0,
            165.0
        )
        "vtt" in normalized || "gravel" in normalized -> TerrainMapProfile(
            17.1,
            16.65,
            16.25,
            2.8,
            7.0,
            0.9,
            7.0,
            6.0,
            10.0,
            0.28,
            55.0,
            90.0,
            135.0
        )
        "course" in normalized || "trail" in normalized -> TerrainMapProfile(
            17.25,
            16.85,
            16.55,
            2.1,
            5.0,
            0.75,
            6.0,
            7.0,
            12.0,
            0.23,
            45.0,
            75.0,
            105.0
        )
        else -> TerrainMapProfile(
            17.35,
            17.0,
            16.75,
            1.6,
            3.6,
            0.55,
            5.0,
            9.0,
            15.0,
            0.18,
            35.0,
            55.0,
            80.0
        )
    }
}

/**
 * Speed between the last fix and the newest earlier fix that is 1 to 30 s older. Example: with the
 * last fix at 20 s and earlier ones at 19.5 s and 17 s, the 0.5 s one is skipped and the 3 s one
 * is used; the result is null with fewer than two points or no fix in that window.
 */
private fun recentSpeedMetersPerSecond(points: List<TrackingLocation>): Double? {
    if (points.size < 2) return null
    val last = points.last()
    val previous = points
        .dropLast(1)
        .asReversed()
        .firstOrNull { candidate ->
            val elapsedMs = last.timestampMillis - candidate.timestampMillis
            elapsedMs in 1_000L..30_000L
        } ?: return null
    val elapsedSeconds = ((last.timestampMillis - previous.timestampMillis) / 1000.0).coerceAtLeast(1.0)
    return distanceMeters(previous.latitude, previous.longitude, last.latitude, last.longitude) / elapsedSeconds
}

/**
 * Initial great-circle bearing in degrees, normalized to [0, 360) with 0 as north; for example a
 * move due east along the equator gives 90.
 */
private fun bearingBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val phi1 = Math.toRadians(lat1)
    val phi2 = Math.toRadians(lat2)
    val deltaLon = Math.toRadians(lon2 - lon1)
    val y = sin(deltaLon) * cos(phi2)
    val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(deltaLon)
    return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
}

/**
 * Spherical forward calculation: the point reached by travelling distanceMeters from the start on
 * the given initial bearing.
 */
private fun destinationPoint(
    lat: Double,
    lon: Double,
    bearingDegrees: Double,
    distanceMeters: Double
): GeoPoint {
    val earthRadiusMeters = 6_371_000.0
    // Distance as an angle in radians, measured at the Earth's center.
    val angularDistance = distanceMeters / earthRadiusMeters
    val bearing = Math.toRadians(bearingDegrees)
    val startLat = Math.toRadians(lat)
    val startLon = Math.toRadians(lon)
    val destinationLat = asin(
        sin(startLat) * cos(angularDistance) +
            cos(startLat) * sin(angularDistance) * cos(bearing)
    )
    val destinationLon = startLon + atan2(
        sin(bearing) * sin(angularDistance) * cos(startLat),
        cos(angularDistance) - sin(startLat) * sin(destinationLat)
    )
    return GeoPoint(Math.toDegrees(destinationLat), Math.toDegrees(destinationLon))
}

/**
 * Fits the view to the points' bounding box, in osmdroid's north, east, south, west argument
 * order, with animation and an 80-pixel border.
 */
private fun zoomToBounds(map: MapView, points: List<GeoPoint>) {
    if (points.isEmpty()) return
    val latitudes = points.map { it.latitude }
    val longitudes = points.map { it.longitude }
    // Run once the view has been laid out and has a size (a posted call may still find it unplaced).
    map.doOnLayout {
        map.zoomToBoundingBox(
            BoundingBox(
                latitudes.max(),
                longitudes.max(),
                latitudes.min(),
                longitudes.min()
            ),
            true,
            80
        )
    }
}

/**
 * Haversine distance on a sphere with a mean radius of 6,371 km.
 */
private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val earthRadiusMeters = 6_371_000.0
    val deltaLat = Math.toRadians(lat2 - lat1)
    val deltaLon = Math.toRadians(lon2 - lon1)
    val a = sin(deltaLat / 2).pow(2.0) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
        sin(deltaLon / 2).pow(2.0)
    // max(0, 1 − a) keeps the square root defined when rounding pushes a slightly above 1.
    return earthRadiusMeters * 2 * atan2(sqrt(a), sqrt(max(0.0, 1 - a)))
}

private const val MAP_LOG_TAG = "CheminMap"
/**
 * Minimum move before the follow camera animates again.
 */
private const val MIN_CAMERA_MOVE_METERS = 2.5
/**
 * Minimum automatic zoom change that stableZoom will adopt.
 */
private const val MIN_ZOOM_DELTA = 0.35
