/*
 * Draws a MapLibre navigation map inside Compose: a route line, a recorded-track line and a user
 * dot come from GeoJSON sources, and the camera follows the user with a tilt, heading and
 * look-ahead set by the map mode. The composable keeps remembered state for the map instance, the
 * load flags, the follow mode and the last camera values. Its AndroidView update block compares
 * each input with a remembered key and pushes only changed sources. It eases the camera only when
 * movement, bearing or zoom crosses a threshold. Attaching goes through getMapAsync and then an
 * inline JSON style, and a load failure or a 10-second timeout swaps in DynamicGpsMap.
 */
package com.lanmevel.app.ui.components

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.MotionEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.lanmevel.app.domain.model.TrackingLocation
import com.lanmevel.app.ui.theme.CheminDark
import com.lanmevel.app.ui.theme.CheminGreen
import com.lanmevel.app.ui.theme.CheminSurface
import kotlinx.coroutines.delay
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Besides tagging log lines, this value is written to the MapView's tag so that the AndroidView
 * factory installs its listeners and its posted attach only once per view.
 */
private const val NAV_MAP_LOG_TAG = "CheminMapLibre"
/**
 * Ten seconds after the view is created, the style must be loaded and no failure flagged, or the
 * standard map replaces this one.
 */
private const val NAV_STYLE_TIMEOUT_MS = 10_000L
/**
 * ensureNavigationStyle creates these source and layer ids, and the update block later looks them
 * up by the same ids to call setGeoJson, so both sides must use these constants.
 */
private const val NAV_ROUTE_SOURCE = "chemin-route-source"
private const val NAV_ROUTE_CASING_LAYER = "chemin-route-casing-layer"
private const val NAV_ROUTE_LAYER = "chemin-route-layer"
private const val NAV_RECORDED_SOURCE = "chemin-recorded-source"
private const val NAV_RECORDED_LAYER = "chemin-recorded-layer"
private const val NAV_USER_SOURCE = "chemin-user-source"
private const val NAV_USER_LAYER = "chemin-user-layer"
/**
 * A camera ease needs at least 2.5 m of movement, a 10° turn or a 0.25 zoom step, unless a
 * recenter is pending. Smaller GPS jitter leaves the camera where it is.
 */
private const val NAV_MIN_CAMERA_METERS = 2.5
private const val NAV_MIN_BEARING_DELTA = 10.0
private const val NAV_MIN_ZOOM_DELTA = 0.25
/**
 * Used only in the log line written when the style load starts.
 */
private const val NAV_STYLE_NAME = "Chemin Libre Relief 2.5D"
/**
 * The inline style has a raster base layer and a raster-dem source, drawn only as a hillshade
 * layer. It has no terrain entry, so the relief is shading and the depth effect comes from camera
 * tilt. applyNavigationMapMode finds the shading by the id "terrain-hillshade", so that id must
 * stay in step.
 */
private const val NAV_RELIEF_STYLE_JSON = """
{
  "version": 8,
  "name": "Chemin Libre Relief 2.5D",
  "glyphs": "https://demotiles.maplibre.org/font/{fontstack}/{range}.pbf",
  "sources": {
    "osm-raster": {
      "type": "raster",
      "tiles": ["https://tile.openstreetmap.org/{z}/{x}/{y}.png"],
      "tileSize": 256,
      "attribution": "© OpenStreetMap contributors"
    },
    "terrain-dem": {
      "type": "raster-dem",
      "tiles": ["https://s3.amazonaws.com/elevation-tiles-prod/terrarium/{z}/{x}/{y}.png"],
      "tileSize": 256,
      "encoding": "terrarium",
      "maxzoom": 15,
      "attribution": "Terrain tiles"
    }
  },
  "layers": [
    {
      "id": "osm-raster",
      "type": "raster",
      "source": "osm-raster",
      "paint": {
        "raster-saturation": 0.05,
        "raster-contrast": 0.08
      }
    },
    {
      "id": "terrain-hillshade",
      "type": "hillshade",
      "source": "terrain-dem",
      "paint": {
        "hillshade-exaggeration": 0.55,
        "hillshade-shadow-color": "#2f3428",
        "hillshade-highlight-color": "#ffffff",
        "hillshade-accent-color": "#78935e"
      }
    }
  ]
}
"""

/**
 * recenterRequest acts as a counter: each new positive value forces one recenter. activityHint is
 * used only for zoom when no recent speed can be measured from recordedTrack.
 */
@Composable
fun PerspectiveNavigationMap(
    modifier: Modifier = Modifier,
    userLocation: TrackingLocation? = null,
    recordedTrack: List<TrackingLocation> = emptyList(),
    routeTrack: List<DynamicMapPoint> = emptyList(),
    orientationMode: DynamicMapOrientationMode = DynamicMapOrientationMode.DIRECTION_UP,
    mapMode: NavigationMapMode = NavigationMapMode.MAP_2_5D,
    recenterRequest: Int = 0,
    activityHint: String? = null
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Stays null until the getMapAsync callback fires. The retry LaunchedEffect is keyed on it and
    // stops once it is set.
    val mapHolder = remember { mutableStateOf<MapLibreMap?>(null) }
    // Turns true only after the custom sources and layers exist. The update block needs this
    // because it fetches those sources by id.
    val styleLoaded = remember { mutableStateOf(false) }
    val mapLoaded = remember { mutableStateOf(false) }
    val mapFailed = remember { mutableStateOf(false) }
    // Once true, the Box renders DynamicGpsMap instead of the MapLibre view, and nothing here sets
    // it back to false.
    val fallbackAllowed = remember { mutableStateOf(false) }
    // The first mode depends only on whether a location existed at first composition, because
    // remember keeps this initial choice afterwards.
    val followState = remember {
        mutableStateOf(
            if (userLocation != null) DynamicCameraMode.FOLLOW else DynamicCameraMode.FREE
        )
    }
    // Starting from the initial request value means a positive token already present at first
    // composition does not trigger a recenter.
    val lastRecenterToken = remember { mutableIntStateOf(recenterRequest) }
    val lastCameraLocation = remember { mutableStateOf<TrackingLocation?>(null) }
    val lastCameraBearing = remember { mutableStateOf<Double?>(null) }
    // Starts at 17.2 and also serves as the zoom fallback in navigationZoomFor when neither speed
    // nor activity hint decides.
    val lastCameraZoom = remember { mutableStateOf(17.2) }
    val smoothedBearing = remember { mutableStateOf<Double?>(null) }
    // Change keys: the route key is built from the size and the end points, the recorded track is
    // compared by size alone, and the user key is lat:lon:timestamp. The starting values null and
    // -1 never match a real key, so the first pass pushes data, except that a null location leaves
    // the user source empty.
    val lastRouteKey = remember { mutableStateOf<String?>(null) }
    val lastRecordedSize = remember { mutableIntStateOf(-1) }
    val lastUserKey = remember { mutableStateOf<String?>(null) }

    // The MapView is built once per context. Any finger down drops following to FREE, unless a
    // recenter is in progress, so the user's own pan is not overridden.
    val mapView = remember(context) {
        newMapLibreView(context) {
            if (followState.value != DynamicCameraMode.RECENTERING) {
                followState.value = DynamicCameraMode.FREE
            }
        }
    }
    // Without a fresh heading, the last smoothed bearing is kept for this position.
    val bearing = remember(userLocation, recordedTrack.size) {
        // Recomputed only when the location or the track size changes, so unrelated recompositions
        // reuse the previous result.
        computeNavigationBearing(recordedTrack, userLocation) ?: smoothedBearing.value
    }
    // The camera reads smoothedBearing rather than the raw value. See smoothNavigationBearing for
    // the 8° dead band and the 22% step.
    if (bearing != null) {
        smoothedBearing.value = smoothNavigationBearing(smoothedBearing.value, bearing)
    }

    // Second attach path next to the factory's posted attach. It waits 800 ms and attaches only if
    // no map has arrived. Because it is keyed on mapHolder, it restarts when the map arrives and
    // then exits at the guard.
    LaunchedEffect(mapView, mapHolder.value) {
        if (mapHolder.value != null) return@LaunchedEffect
        delay(800)
        attachMapLibre(
            mapHolder = mapHolder,
            mapMode = mapMode,
            routePoints = routeTrack,
            recordedPoints = recordedTrack,
            location = userLocation,
            styleLoaded = styleLoaded,
            mapView = mapView
        )
    }

    // Switch to the standard map if the style never loads in time.
    LaunchedEffect(mapView) {
        // Runs once per MapView. If a failure set fallbackAllowed earlier, setting it again
        // changes nothing.
        delay(NAV_STYLE_TIMEOUT_MS)
        if (!styleLoaded.value || mapFailed.value) {
            Log.w(
                NAV_MAP_LOG_TAG,
                "MAPLIBRE_TIMEOUT fallback styleReady=${styleLoaded.value} mapLoaded=${mapLoaded.value} failed=${mapFailed.value}"
            )
            fallbackAllowed.value = true
        }
    }

    // The MapView only starts and stops rendering through these lifecycle calls. On dispose the
    // view is paused, stopped and destroyed, so it cannot be shown again after this composable
    // leaves.
    DisposableEffect(mapView, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                Lifecycle.Event.ON_DESTROY -> mapView.onDestroy()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Brings the view up to the host's current state at the moment the effect runs.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            mapView.onStart()
        }
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            mapView.onResume()
        }
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            mapView.onPause()
            mapView.onStop()
            mapView.onDestroy()
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // A one-way switch, because fallbackAllowed is never reset. The badge below marks the
        // standard map.
        if (fallbackAllowed.value) {
            DynamicGpsMap(
                modifier = Modifier.matchParentSize(),
                userLocation = userLocation,
                recordedTrack = recordedTrack,
                routeTrack = routeTrack,
                followWhenActive = true,
                orientationMode = orientationMode,
                recenterRequest = recenterRequest,
                initialZoom = 17.0,
                activityHint = activityHint
            )
            Text(
                text = "Carte standard",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp)
                    .background(CheminDark.copy(alpha = 0.54f), CircleShape)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = CheminGreen,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        } else {
            // The factory returns the remembered MapView, so the same view and its map survive
            // recompositions. The update lambda re-runs whenever the state it reads changes.
            AndroidView(
                modifier = Modifier.matchParentSize(),
                factory = {
                    mapView.also { v ->
                        if (v.tag != NAV_MAP_LOG_TAG) {
                            v.tag = NAV_MAP_LOG_TAG
                            Log.d(
                                NAV_MAP_LOG_TAG,
                                "MapView created ${System.identityHashCode(v)}"
                            )
                            // A load failure switches to the fallback at once instead of waiting
                            // for the timeout.
                            v.addOnDidFailLoadingMapListener { msg ->
                                Log.e(NAV_MAP_LOG_TAG, "MAPLIBRE_LOAD_FAILED: $msg")
                                mapFailed.value = true
                                fallbackAllowed.value = true
                            }
                            v.addOnDidFinishLoadingStyleListener {
                                Log.w(NAV_MAP_LOG_TAG, "MAPLIBRE_STYLE_LOADED")
                            }
                            v.addOnDidFinishLoadingMapListener {
                                Log.w(NAV_MAP_LOG_TAG, "MAPLIBRE_MAP_LOADED")
                                mapLoaded.value = true
                            }
                            // Deferring to the view's message queue runs the attach after the view
                            // is handed to Compose. The values passed in are those captured when
                            // the factory ran.
                            v.post {
                                attachMapLibre(
                                    mapHolder = mapHolder,
                                    mapMode = mapMode,
                                    routePoints = routeTrack,
                                    recordedPoints = recordedTrack,
                                    location = userLocation,
                                    styleLoaded = styleLoaded,
                                    mapView = v
                                )
                            }
                        }
                    }
                },
                update = { _ ->
                    val map = mapHolder.value
                    val style = map?.style
                    if (map != null && style != null && styleLoaded.value) {
                        // Only the point count and the two end points enter the key. A change that
                        // keeps all three the same does not re-send the route.
                        val routeKey = navigationPolylineKey(routeTrack)
                        if (routeKey != lastRouteKey.value) {
                            (style.getSource(NAV_ROUTE_SOURCE) as? GeoJsonSource)
                                ?.setGeoJson(routeFeature(routeTrack))
                            lastRouteKey.value = routeKey
                        }
                        // mapMode is not diffed, so hillshade visibility is re-applied on every
                        // update pass.
                        applyNavigationMapMode(style, mapMode)

                        if (recordedTrack.size != lastRecordedSize.intValue) {
                            (style.getSource(NAV_RECORDED_SOURCE) as? GeoJsonSource)
                                ?.setGeoJson(recordedFeature(recordedTrack))
                            lastRecordedSize.intValue = recordedTrack.size
                        }

                        // Six decimals plus the timestamp: a new fix at the same spot still
                        // refreshes the dot, because its timestamp differs.
                        val userKey = userLocation?.let {
                            String.format(
                                Locale.US,
                                "%.6f:%.6f:%d",
                                it.latitude,
                                it.longitude,
                                it.timestampMillis
                            )
                        }
                        if (userKey != lastUserKey.value) {
                            (style.getSource(NAV_USER_SOURCE) as? GeoJsonSource)
                                ?.setGeoJson(userFeature(userLocation))
                            lastUserKey.value = userKey
                        }

                        // Only a positive token different from the last one seen starts a
                        // recenter. The default 0 never does.
                        if (recenterRequest != lastRecenterToken.intValue && recenterRequest > 0) {
                            followState.value = DynamicCameraMode.RECENTERING
                            lastRecenterToken.intValue = recenterRequest
                        }

                        // The camera moves only while following or recentering and with a known
                        // location. In FREE mode, the user's panning is left alone.
                        if (userLocation != null && followState.value != DynamicCameraMode.FREE) {
                            // Can be null in direction-up mode before any heading is known. The
                            // camera then faces north and stays centred on the user.
                            val targetBearing = navigationBearing(mapMode, orientationMode, smoothedBearing.value)
                            val zoom = navigationZoomFor(
                                activityLabel = activityHint,
                                recordedPoints = recordedTrack,
                                fallback = lastCameraZoom.value,
                                mapMode = mapMode
                            )
                            val previous = lastCameraLocation.value
                            // True on the first placement, when there is no previous camera
                            // location.
                            val movedEnough = previous == null || distanceMeters(
                                previous.latitude,
                                previous.longitude,
                                userLocation.latitude,
                                userLocation.longitude
                            ) >= NAV_MIN_CAMERA_METERS
                            // Shortest angular difference: for a target of 350 and a previous 10,
                            // (350-10+540)%360 is 160, and |160-180| gives 20°. A null previous
                            // returns 360 to force an ease, and a null target returns 0 so that
                            // bearing alone never triggers one.
                            val bearingDelta = if (targetBearing != null) {
                                val previousBearing = lastCameraBearing.value
                                if (previousBearing == null) 360.0
                                else abs(((targetBearing - previousBearing + 540.0) % 360.0) - 180.0)
                            } else {
                                0.0
                            }
                            val zoomDelta = abs(zoom - lastCameraZoom.value)
                            // Any one threshold, or a pending recenter, starts a 900 ms ease.
                            val shouldAnimate = movedEnough ||
                                bearingDelta >= NAV_MIN_BEARING_DELTA ||
                                zoomDelta >= NAV_MIN_ZOOM_DELTA ||
                                followState.value == DynamicCameraMode.RECENTERING
                            if (shouldAnimate) {
                                map.easeCamera(
                                    CameraUpdateFactory.newCameraPosition(
                                        navigationCamera(userLocation, targetBearing, zoom, mapMode)
                                    ),
                                    900
                                )
                                // The stored values change only when an ease runs. Small steps
                                // therefore add up against the last eased position until one of
                                // them crosses a threshold.
                                lastCameraLocation.value = userLocation
                                lastCameraBearing.value = targetBearing
                                lastCameraZoom.value = zoom
                            }
                            // RECENTERING lasts for one update pass and then settles into FOLLOW.
                            if (followState.value == DynamicCameraMode.RECENTERING) {
                                followState.value = DynamicCameraMode.FOLLOW
                            }
                        }
                    }
                }
            )
            // The button shows only when following is off and a location exists. A tap sets
            // RECENTERING, and the next update pass eases the camera back.
            if (followState.value == DynamicCameraMode.FREE && userLocation != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(12.dp)
                        .size(54.dp)
                        .clip(CircleShape)
                        .background(CheminSurface.copy(alpha = 0.94f))
                        .clickable { followState.value = DynamicCameraMode.RECENTERING },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.MyLocation,
                        contentDescription = "Recentrer",
                        tint = CheminGreen
                    )
                }
            }
            // Badge naming the map engine and the current mode label.
            Text(
                text = "OSM / MapLibre \u00b7 ${mapMode.label}",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp)
                    .background(CheminDark.copy(alpha = 0.62f), CircleShape)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = CheminGreen,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Gets the map asynchronously, stores it, enables gestures with the compass off, then loads the
 * inline style. In the style callback, order matters: the custom sources and layers are added
 * first, then the mode is applied, and only then is styleLoaded set, so the update block never
 * looks for a missing source. The camera seed uses the values passed in at attach time.
 */
private fun attachMapLibre(
    mapHolder: MutableState<MapLibreMap?>,
    mapMode: NavigationMapMode,
    routePoints: List<DynamicMapPoint>,
    recordedPoints: List<TrackingLocation>,
    location: TrackingLocation?,
    styleLoaded: MutableState<Boolean>,
    mapView: MapView
) {
    mapView.getMapAsync { map ->
        Log.w(NAV_MAP_LOG_TAG, "MapLibreMap received")
        // Stored before the style finishes loading. This is why the update block also checks
        // styleLoaded.
        mapHolder.value = map
        map.uiSettings.isCompassEnabled = false
        map.uiSettings.isAttributionEnabled = true
        map.uiSettings.isZoomGesturesEnabled = true
        map.uiSettings.isScrollGesturesEnabled = true
        map.uiSettings.isRotateGesturesEnabled = true
        map.uiSettings.isTiltGesturesEnabled = true
        Log.w(NAV_MAP_LOG_TAG, "MAPLIBRE_STYLE_START $NAV_STYLE_NAME")
        map.setStyle(
            Style.Builder().fromJson(NAV_RELIEF_STYLE_JSON)
        ) { style ->
            ensureNavigationStyle(style)
            applyNavigationMapMode(style, mapMode)
            styleLoaded.value = true
            seedNavigationCamera(map, routePoints, recordedPoints, location)
            Log.w(NAV_MAP_LOG_TAG, "MapLibre ready ${System.identityHashCode(mapView)}")
        }
    }
}

/**
 * MapLibre must be initialised before a MapView is constructed. onCreate gets null because there
 * is no saved state to restore.
 */
private fun newMapLibreView(context: Context, onInteraction: () -> Unit): MapView {
    MapLibre.getInstance(context.applicationContext)
    val mapView = MapView(context)
    mapView.onCreate(null)
    mapView.isClickable = true
    mapView.isFocusable = true
    // Returns false so the MapView still receives the event and handles its own gestures. The
    // callback only records that the user touched the map.
    mapView.setOnTouchListener { _, event ->
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_POINTER_DOWN) {
            onInteraction()
        }
        false
    }
    return mapView
}

/**
 * Each source and layer is added only if its id is missing, so running this twice is harmless.
 * Layers stack in the order added: the wide, dark 10.5 casing sits under the 7.0 route line, the
 * recorded line sits above the route, and the user dot is on top.
 */
private fun ensureNavigationStyle(style: Style) {
    if (style.getSource(NAV_ROUTE_SOURCE) == null) {
        style.addSource(GeoJsonSource(NAV_ROUTE_SOURCE, emptyLineFeature()))
    }
    if (style.getLayer(NAV_ROUTE_CASING_LAYER) == null) {
        style.addLayer(
            LineLayer(NAV_ROUTE_CASING_LAYER, NAV_ROUTE_SOURCE).withProperties(
                PropertyFactory.lineColor(Color.rgb(33, 42, 29)),
                PropertyFactory.lineWidth(10.5f),
                PropertyFactory.lineOpacity(0.42f),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.visibility("visible")
            )
        )
    }
    if (style.getLayer(NAV_ROUTE_LAYER) == null) {
        style.addLayer(
            LineLayer(NAV_ROUTE_LAYER, NAV_ROUTE_SOURCE).withProperties(
                PropertyFactory.lineColor(Color.rgb(126, 201, 37)),
                PropertyFactory.lineWidth(7.0f),
                PropertyFactory.lineOpacity(0.94f),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.visibility("visible")
            )
        )
    }
    if (style.getSource(NAV_RECORDED_SOURCE) == null) {
        style.addSource(GeoJsonSource(NAV_RECORDED_SOURCE, emptyLineFeature()))
    }
    if (style.getLayer(NAV_RECORDED_LAYER) == null) {
        style.addLayer(
            LineLayer(NAV_RECORDED_LAYER, NAV_RECORDED_SOURCE).withProperties(
                PropertyFactory.lineColor(Color.rgb(46, 160, 255)),
                PropertyFactory.lineWidth(5.0f),
                PropertyFactory.lineOpacity(0.90f),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.visibility("visible")
            )
        )
    }
    if (style.getSource(NAV_USER_SOURCE) == null) {
        // Starts as an empty collection, so no dot shows until userFeature supplies a point.
        style.addSource(GeoJsonSource(NAV_USER_SOURCE, FeatureCollection.fromFeatures(emptyArray())))
    }
    if (style.getLayer(NAV_USER_LAYER) == null) {
        style.addLayer(
            CircleLayer(NAV_USER_LAYER, NAV_USER_SOURCE).withProperties(
                PropertyFactory.circleColor(Color.rgb(126, 201, 37)),
                PropertyFactory.circleRadius(8.5f),
                PropertyFactory.circleStrokeColor(Color.WHITE),
                PropertyFactory.circleStrokeWidth(3.0f),
                PropertyFactory.circleOpacity(0.98f),
                PropertyFactory.visibility("visible")
            )
        )
    }
}

/**
 * Hides the hillshade in both 2D modes and shows it in the other three. If the layer is absent,
 * the safe call does nothing.
 */
private fun applyNavigationMapMode(style: Style, mapMode: NavigationMapMode) {
    style.getLayer("terrain-hillshade")?.setProperties(
        PropertyFactory.visibility(
            when (mapMode) {
                NavigationMapMode.MAP_2D_NORTH,
                NavigationMapMode.MAP_2D_HEADING -> "none"
                NavigationMapMode.MAP_2_5D,
                NavigationMapMode.MAP_RELIEF,
                NavigationMapMode.MAP_3D_TERRAIN -> "visible"
            }
        )
    )
}

/**
 * Picks the starting centre by priority: live location, last recorded point, first route point,
 * then a fixed coordinate. With a location it starts close in and tilted at zoom 17.1 and tilt 48;
 * otherwise it starts flat at zoom 12. moveCamera jumps without animation.
 */
private fun seedNavigationCamera(
    map: MapLibreMap,
    routePoints: List<DynamicMapPoint>,
    recordedPoints: List<TrackingLocation>,
    location: TrackingLocation?
) {
    val center = when {
        location != null -> LatLng(location.latitude, location.longitude)
        recordedPoints.isNotEmpty() -> {
            val last = recordedPoints.last()
            LatLng(last.latitude, last.longitude)
        }
        routePoints.isNotEmpty() -> LatLng(routePoints.first().latitude, routePoints.first().longitude)
        else -> LatLng(47.75, 1.65)
    }
    map.moveCamera(
        CameraUpdateFactory.newCameraPosition(
            CameraPosition.Builder()
                .target(center)
                .zoom(if (location != null) 17.1 else 12.0)
                .tilt(if (location != null) 48.0 else 0.0)
                .bearing(0.0)
                .build()
        )
    )
}

/**
 * Builds the follow camera. The target is pushed ahead along the heading when the mode allows it
 * and a bearing exists. Tilt and padding come from the mode, and a null bearing means north-up.
 */
private fun navigationCamera(
    location: TrackingLocation,
    bearing: Double?,
    zoom: Double,
    mapMode: NavigationMapMode
): CameraPosition {
    val target = if (mapMode.usesAheadTarget() && bearing != null) {
        navigationAheadPoint(location, bearing, zoom, mapMode)
    } else {
        LatLng(location.latitude, location.longitude)
    }
    return CameraPosition.Builder()
        .target(target)
        .zoom(zoom)
        .tilt(mapMode.pitchDegrees())
        .bearing(bearing ?: 0.0)
        .padding(mapMode.cameraPadding())
        .build()
}

/**
 * The two 2D modes stay flat, MAP_RELIEF tilts a little less than the other tilted modes.
 */
private fun NavigationMapMode.pitchDegrees(): Double = when (this) {
    NavigationMapMode.MAP_2D_NORTH -> 0.0
    NavigationMapMode.MAP_2D_HEADING -> 0.0
    NavigationMapMode.MAP_2_5D -> 52.0
    NavigationMapMode.MAP_RELIEF -> 45.0
    NavigationMapMode.MAP_3D_TERRAIN -> 52.0
}

/**
 * Every mode except north-up shifts the target ahead of the user.
 */
private fun NavigationMapMode.usesAheadTarget(): Boolean = this != NavigationMapMode.MAP_2D_NORTH

/**
 * Padding is ordered left, top, right, bottom. The tilted modes reserve 170 at the top and 210 at
 * the bottom, and north-up reserves none.
 */
private fun NavigationMapMode.cameraPadding(): DoubleArray = when (this) {
    NavigationMapMode.MAP_2D_NORTH -> doubleArrayOf(0.0, 0.0, 0.0, 0.0)
    NavigationMapMode.MAP_2D_HEADING -> doubleArrayOf(0.0, 80.0, 0.0, 120.0)
    NavigationMapMode.MAP_RELIEF,
    NavigationMapMode.MAP_2_5D,
    NavigationMapMode.MAP_3D_TERRAIN -> doubleArrayOf(0.0, 170.0, 0.0, 210.0)
}

/**
 * North-up always returns 0. The other modes follow the smoothed heading only in DIRECTION_UP,
 * else 0. The result is null when DIRECTION_UP has no heading yet.
 */
private fun navigationBearing(
    mapMode: NavigationMapMode,
    orientationMode: DynamicMapOrientationMode,
    smoothedBearing: Double?
): Double? = when (mapMode) {
    NavigationMapMode.MAP_2D_NORTH -> 0.0
    NavigationMapMode.MAP_2D_HEADING,
    NavigationMapMode.MAP_2_5D,
    NavigationMapMode.MAP_RELIEF,
    NavigationMapMode.MAP_3D_TERRAIN -> {
        if (orientationMode == DynamicMapOrientationMode.DIRECTION_UP) smoothedBearing else 0.0
    }
}

// Shifts the camera target ahead of the user along the heading.
private fun navigationAheadPoint(
    location: TrackingLocation,
    bearing: Double,
    zoom: Double,
    mapMode: NavigationMapMode
): LatLng {
    // The look-ahead shrinks as zoom rises. In the tilted modes, zoom 17.3 gives 70 m, 16.8 gives
    // 105 m and 16.35 gives 145 m.
    val aheadMeters = when (mapMode) {
        NavigationMapMode.MAP_2D_NORTH -> 0.0
        NavigationMapMode.MAP_2D_HEADING -> when {
            zoom >= 17.0 -> 28.0
            zoom >= 16.5 -> 48.0
            else -> 72.0
        }
        NavigationMapMode.MAP_2_5D,
        NavigationMapMode.MAP_RELIEF,
        NavigationMapMode.MAP_3D_TERRAIN -> when {
            zoom >= 17.0 -> 70.0
            zoom >= 16.5 -> 105.0
            else -> 145.0
        }
    }
    // A zero distance returns the user's own position unchanged.
    if (aheadMeters <= 0.0) return LatLng(location.latitude, location.longitude)
    return navigationDestination(location.latitude, location.longitude, bearing, aheadMeters)
}

/**
 * A GeoJSON LineString needs at least two positions, so shorter input becomes the empty line and
 * clears the drawn route.
 */
private fun routeFeature(points: List<DynamicMapPoint>): Feature {
    if (points.size < 2) return emptyLineFeature()
    return Feature.fromGeometry(
        LineString.fromLngLats(points.map { Point.fromLngLat(it.longitude, it.latitude) })
    )
}

/**
 * Same two-point rule as routeFeature, applied to recorded fixes.
 */
private fun recordedFeature(points: List<TrackingLocation>): Feature {
    if (points.size < 2) return emptyLineFeature()
    return Feature.fromGeometry(
        LineString.fromLngLats(points.map { Point.fromLngLat(it.longitude, it.latitude) })
    )
}

/**
 * One point for a known location, or an empty collection that removes the dot.
 */
private fun userFeature(location: TrackingLocation?): FeatureCollection {
    return location?.let {
        FeatureCollection.fromFeature(
            Feature.fromGeometry(Point.fromLngLat(it.longitude, it.latitude))
        )
    } ?: FeatureCollection.fromFeatures(emptyArray())
}

private fun emptyLineFeature(): Feature =
    Feature.fromGeometry(LineString.fromLngLats(emptyList<Point>()))

/**
 * Example: 3 points from (47.1, 1.2) to (47.3, 1.4) give
 * "3:47.100000,1.200000:47.300000,1.400000". Locale.US keeps a dot as the decimal separator
 * whatever the device locale.
 */
private fun navigationPolylineKey(points: List<DynamicMapPoint>): String {
    if (points.isEmpty()) return "empty"
    val first = points.first()
    val last = points.last()
    return buildString {
        append(points.size)
        append(':')
        append(String.format(Locale.US, "%.6f", first.latitude))
        append(',')
        append(String.format(Locale.US, "%.6f", first.longitude))
        append(':')
        append(String.format(Locale.US, "%.6f", last.latitude))
        append(',')
        append(String.format(Locale.US, "%.6f", last.longitude))
    }
}

/**
 * A measured speed wins over the hint: 1.5 m/s gives 17.3, 4 m/s gives 16.8 and 8 m/s gives 16.35.
 * Without speed, the hint substrings are tested in the listed order, and the first match wins. The
 * 2D modes then cap the result, so 17.3 in MAP_2D_NORTH becomes 16.2.
 */
private fun navigationZoomFor(
    activityLabel: String?,
    recordedPoints: List<TrackingLocation>,
    fallback: Double,
    mapMode: NavigationMapMode
): Double {
    val speed = recentSpeedMetersPerSecond(recordedPoints)
    val base = when {
        speed != null && speed < 2.2 -> 17.3
        speed != null && speed < 6.0 -> 16.8
        speed != null -> 16.35
        activityLabel?.contains("route", ignoreCase = true) == true -> 16.4
        activityLabel?.contains("velo", ignoreCase = true) == true -> 16.45
        activityLabel?.contains("v\u00e9lo", ignoreCase = true) == true -> 16.45
        activityLabel?.contains("vtt", ignoreCase = true) == true -> 16.75
        activityLabel?.contains("course", ignoreCase = true) == true -> 17.0
        else -> fallback
    }
    return when (mapMode) {
        NavigationMapMode.MAP_2D_NORTH -> min(base, 16.2)
        NavigationMapMode.MAP_2D_HEADING -> min(base, 16.9)
        NavigationMapMode.MAP_2_5D,
        NavigationMapMode.MAP_RELIEF,
        NavigationMapMode.MAP_3D_TERRAIN -> base
    }
}

// Heading from the latest earlier fix more than 6 m away, ignoring inaccurate or slow movement.
private fun computeNavigationBearing(
    points: List<TrackingLocation>,
    location: TrackingLocation?
): Double? {
    val accepted = location ?: return null
    // A missing accuracy counts as 0 and passes this check.
    if ((accepted.accuracyMeters ?: 0f) > 90f) return null
    // Walks the track newest-first and takes the first fix that is strictly older and more than 6
    // m away, so tiny jitter never sets a heading.
    val previous = points.asReversed().firstOrNull {
        it.timestampMillis < accepted.timestampMillis &&
            distanceMeters(it.latitude, it.longitude, accepted.latitude, accepted.longitude) > 6.0
    } ?: return null
    // Elapsed time is floored at one second: 10 m covered in 0.4 s is treated as 10 m/s rather
    // than 25 m/s.
    val seconds = ((accepted.timestampMillis - previous.timestampMillis) / 1000.0).coerceAtLeast(1.0)
    val speed = distanceMeters(previous.latitude, previous.longitude, accepted.latitude, accepted.longitude) / seconds
    // Below 0.7 m/s this returns null, and the caller then keeps its previous smoothed bearing.
    if (speed < 0.7) return null
    return bearingBetween(previous.latitude, previous.longitude, accepted.latitude, accepted.longitude)
}

/**
 * Uses the shortest signed turn, ignores turns under 8°, and otherwise moves 22% of the way. From
 * 350 towards 30, the delta is 40, so 350 + 8.8 = 358.8 after wrapping into 0..360.
 */
private fun smoothNavigationBearing(previous: Double?, next: Double): Double {
    if (previous == null) return next
    val delta = ((next - previous + 540.0) % 360.0) - 180.0
    if (abs(delta) < 8.0) return previous
    return (previous + delta * 0.22 + 360.0) % 360.0
}

/**
 * Compares the latest fix with the newest earlier fix that is 1 to 30 seconds older. It returns
 * null with fewer than two fixes or no fix in that window. Example: 50 m over 10 s gives 5 m/s.
 */
private fun recentSpeedMetersPerSecond(points: List<TrackingLocation>): Double? {
    if (points.size < 2) return null
    val last = points.last()
    val previous = points.dropLast(1).asReversed().firstOrNull {
        val elapsed = last.timestampMillis - it.timestampMillis
        elapsed in 1_000..30_000
    } ?: return null
    val seconds = ((last.timestampMillis - previous.timestampMillis) / 1000.0).coerceAtLeast(1.0)
    return distanceMeters(previous.latitude, previous.longitude, last.latitude, last.longitude) / seconds
}

/**
 * Initial great-circle bearing from A to B, brought into [0, 360). A point due north gives 0, and
 * one due east along the equator gives 90.
 */
private fun bearingBetween(
    latitudeA: Double,
    longitudeA: Double,
    latitudeB: Double,
    longitudeB: Double
): Double {
    val lat1 = Math.toRadians(latitudeA)
    val lat2 = Math.toRadians(latitudeB)
    val dLon = Math.toRadians(longitudeB - longitudeA)
    val y = sin(dLon) * cos(lat2)
    val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
    return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
}

/**
 * Moves a point along a great circle by the given distance and bearing on a sphere of mean radius
 * 6,371 km. 100 m is an angular distance of about 0.0000157 rad.
 */
private fun navigationDestination(
    latitude: Double,
    longitude: Double,
    bearing: Double,
    distanceMeters: Double
): LatLng {
    val radius = 6_371_000.0
    val angularDistance = distanceMeters / radius
    val bearingRadians = Math.toRadians(bearing)
    val lat1 = Math.toRadians(latitude)
    val lon1 = Math.toRadians(longitude)
    val lat2 = asin(
        sin(lat1) * cos(angularDistance) +
            cos(lat1) * sin(angularDistance) * cos(bearingRadians)
    )
    val lon2 = lon1 + atan2(
        sin(bearingRadians) * sin(angularDistance) * cos(lat1),
        cos(angularDistance) - sin(lat1) * sin(lat2)
    )
    return LatLng(Math.toDegrees(lat2), Math.toDegrees(lon2))
}

/**
 * Haversine distance on the same sphere: 0.001° of latitude is about 111.2 m.
 */
private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val r = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).pow(2) +
        cos(Math.toRadians(lat1)) *
        cos(Math.toRadians(lat2)) *
        sin(dLon / 2).pow(2)
    // max(0, 1 - a) stops rounding from making 1 - a slightly negative, which would make sqrt
    // return NaN.
    val c = 2 * atan2(sqrt(a), sqrt(max(0.0, 1 - a)))
    return r * c
}
