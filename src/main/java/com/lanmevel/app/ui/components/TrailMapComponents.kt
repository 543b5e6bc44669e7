/*
 * Builds osmdroid map views for Compose that show a route line with markers, or let the user pick
 * a center point. Both composables create the map through newCheminOsmMap in the AndroidView
 * factory and redraw it through renderPreviewMap in update. renderPreviewMap reuses the polyline
 * and marker overlays held in a remembered PreviewMapOverlays. It compares string keys built from
 * the track, markers and viewport with keys stored on that holder, so points are rebuilt and the
 * camera is moved only when those inputs change. configureOfflineTileProvider switches a map
 * between online tiles and a route's local tiles, using the view's tag to record which one is
 * installed.
 */
package com.lanmevel.app.ui.components

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import androidx.core.view.doOnLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.lanmevel.app.data.offline.OfflineMapRepository
import com.lanmevel.app.domain.model.RouteMapBounds
import java.util.Locale
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.MapTileProviderArray
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * The factory runs once per map, so interactive and the touch wiring are fixed at creation. update
 * reapplies the tile provider and overlays on every recomposition, so a changed offlineTileRouteId
 * still takes effect.
 */
@Composable
fun RoutePreviewMap(
    modifier: Modifier = Modifier,
    routeTrack: List<TrailMapPoint>,
    markers: List<TrailMapPoint> = emptyList(),
    viewport: TrailMapViewport = TrailMapViewport(),
    interactive: Boolean = true,
    lineStyle: TrailMapLineStyle = TrailMapStyles.PreviewRoute,
    offlineTileRouteId: String? = null,
    onViewportIdle: ((RouteMapBounds) -> Unit)? = null,
    onMarkerClick: ((TrailMapPoint) -> Unit)? = null
) {
    // Held across recompositions so the change keys and overlay objects stay tied to this one map.
    val overlays = remember { PreviewMapOverlays() }
    // The map made once calls the latest callback.
    val currentOnViewportIdle by rememberUpdatedState(onViewportIdle)

    // A viewport wrapper is passed only if a callback exists when the map is made. It then reads
    // currentOnViewportIdle, so a later null callback makes it do nothing.
    AndroidView(
        modifier = modifier,
        factory = { context ->
            newCheminOsmMap(
                context = context,
                interactive = interactive,
                offlineTileRouteId = offlineTileRouteId,
                onViewportIdle = onViewportIdle?.let { { bounds -> currentOnViewportIdle?.invoke(bounds) } }
            )
        },
        update = { map ->
            configureOfflineTileProvider(map.context, map, offlineTileRouteId)
            renderPreviewMap(map, overlays, routeTrack, markers, viewport, lineStyle, onMarkerClick)
        }
    )
}

/**
 * When a touch lifts, the map center is read and stored in selected and sent to onCenterChanged,
 * and update then redraws the single marker there.
 */
@Composable
fun CenterPointPickerMap(
    modifier: Modifier = Modifier,
    center: TrailMapPoint,
    markerTitle: String,
    onCenterChanged: (TrailMapPoint) -> Unit
) {
    // Keyed by coordinates, so a new center from the caller resets the selection, and the viewport
    // key change in renderPreviewMap recenters the map.
    val selected = remember(center.latitude, center.longitude) { mutableStateOf(center) }
    val overlays = remember { PreviewMapOverlays() }

    AndroidView(
        modifier = modifier,
        factory = { context ->
            newCheminOsmMap(context, interactive = true).apply {
                // No fling, so the map stops where the finger lifts and the center read then holds.
                isFlingEnabled = false
                // update passes the map's own current zoom back in, so after this start value a
                // user's pinch zoom is kept.
                controller.setZoom(12.0)
                controller.setCenter(center.toGeoPoint())
                // A View holds one OnTouchListener, so this replaces the one newCheminOsmMap set,
                // and that listener's parent-intercept and bounds reporting do not run here.
                setOnTouchListener { view, event ->
                    if (event.action == MotionEvent.ACTION_UP && view is MapView) {
                        val geo = view.mapCenter
                        val updated = TrailMapPoint(geo.latitude, geo.longitude, markerTitle)
                        selected.value = updated
                        onCenterChanged(updated)
                    }
                    // Returning false leaves the gesture to MapView, so panning still works.
                    false
                }
            }
        },
        update = { map ->
            val currentCenter = selected.value.copy(title = markerTitle)
            val viewport = TrailMapViewport(center = currentCenter, zoom = map.zoomLevelDouble, fitBounds = false)
            renderPreviewMap(
                map = map,
                overlays = overlays,
                routeTrack = emptyList(),
                markers = listOf(currentCenter),
                viewport = viewport,
                lineStyle = TrailMapStyles.PreviewRoute
            )
        }
    )
}

fun configureCheminOsmdroid(context: Context) {
    val config = Configuration.getInstance()
    // Loaded before any MapView is built so the view starts with these settings.
    config.load(context, context.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
    config.userAgentValue = context.packageName
    // A failure while setting the cache sizes is swallowed, and the loaded values remain.
    runCatching {
        // 200 × 1024 × 1024 = 209,715,200 bytes as the cache cap, trimmed back to 160 MiB
        // (167,772,160 bytes) once it is exceeded.
        config.setTileFileSystemCacheMaxBytes(200L * 1024L * 1024L)
        config.setTileFileSystemCacheTrimBytes(160L * 1024L * 1024L)
    }
}

fun newCheminOsmMap(
    context: Context,
    interactive: Boolean = true,
    offlineTileRouteId: String? = null,
    onViewportIdle: ((RouteMapBounds) -> Unit)? = null
): MapView {
    configureCheminOsmdroid(context)
    return MapView(context).apply {
        configureOfflineTileProvider(context, this, offlineTileRouteId)
        zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        setMultiTouchControls(interactive)
        // For interactive maps, the parent is told not to intercept while a finger is down, so a
        // scrolling container does not take over the pan. It may intercept again on up or cancel.
        setOnTouchListener { view, event ->
            if (interactive) {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN,
                    MotionEvent.ACTION_MOVE,
                    MotionEvent.ACTION_POINTER_DOWN -> {
                        view.parent?.requestDisallowInterceptTouchEvent(true)
                    }
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                        view.parent?.requestDisallowInterceptTouchEvent(false)
                        // Only a real lift reports bounds; a cancel only releases the parent. The
                        // box's west, south, east and north edges map to the min and max longitude
                        // and latitude.
                        if (event.actionMasked == MotionEvent.ACTION_UP && view is MapView) {
                            view.boundingBox?.let { box ->
                                onViewportIdle?.invoke(
                                    RouteMapBounds(
                                        minLongitude = box.lonWest,
                                        minLatitude = box.latSouth,
                                        maxLongitude = box.lonEast,
                                        maxLatitude = box.latNorth
                                    )
                                )
                            }
                        }
                    }
                }
            }
            // A map that is not interactive takes the touch, so the map does not pan.
            !interactive
        }
        setTilesScaledToDpi(true)
        minZoomLevel = 3.0
        maxZoomLevel = 20.0
    }
}

fun configureOfflineTileProvider(
    context: Context,
    map: MapView,
    routeId: String?
) {
    // Local tiles are used only for a non-blank id whose metadata exists, says mapOffline and has
    // at least one tile. For example, tileCount 0 falls back to online tiles.
    val metadata = routeId?.takeIf(String::isNotBlank)
        ?.let(OfflineMapRepository::metadata)
        ?.takeIf { it.mapOffline && it.tileCount > 0 }

    if (routeId.isNullOrBlank() || metadata == null) {
        // A route's local provider, if installed, gives way to one that fetches online tiles.
        if (map.tag != null) map.setTileProvider(MapTileProviderBasic(context, cheminTileSource()))
        map.setUseDataConnection(true)
        map.setTileSource(cheminTileSource())
        // Clearing the tag lets a later call with a route id install its local provider again.
        map.tag = null
        return
    }

    // The tag records which route's local tiles are installed, so the provider is swapped only once.
    val tag = "LanmeVelLocal-$routeId"
    if (map.tag != tag) {
        // The array has no receiver and one module, so tiles for this route come only from
        // LocalRouteTileProvider.
        map.setTileProvider(
            MapTileProviderArray(
                cheminTileSource(),
                null,
                arrayOf<MapTileModuleProviderBase>(LocalRouteTileProvider(context, routeId, metadata))
            )
        )
        // Stops online fetching while the local provider is installed; the fallback branch turns
        // it back on.
        map.setUseDataConnection(false)
        map.tag = tag
    }
}

// The OpenStreetMap tile source, or the tile server that lanmevel.tiles.url names.
private fun cheminTileSource(): ITileSource = System.getProperty("lanmevel.tiles.url")
    ?.let { XYTileSource("Mapnik", 0, 19, 256, ".png", arrayOf(it)) } ?: TileSourceFactory.MAPNIK

fun TrailMapPoint.toGeoPoint(): GeoPoint = GeoPoint(latitude, longitude)

/**
 * Builds the key from the size and the first and last points. For example, three points from (1.0,
 * 2.0) to (3.5, 4.25) give "3:1.000000,2.000000:3.500000,4.250000"; an empty list gives "empty".
 */
fun List<TrailMapPoint>.trailPolylineKey(): String {
    if (isEmpty()) return "empty"
    val first = first()
    val last = last()
    return "$size:${first.latitude.formatTrailKey()},${first.longitude.formatTrailKey()}:" +
        "${last.latitude.formatTrailKey()},${last.longitude.formatTrailKey()}"
}

private fun renderPreviewMap(
    map: MapView,
    overlays: PreviewMapOverlays,
    routeTrack: List<TrailMapPoint>,
    markers: List<TrailMapPoint>,
    viewport: TrailMapViewport,
    lineStyle: TrailMapLineStyle,
    onMarkerClick: ((TrailMapPoint) -> Unit)? = null
) {
    // The paint is restyled on every call, so a new lineStyle applies without rebuilding points.
    overlays.routePolyline.outlinePaint.apply {
        color = lineStyle.color
        strokeWidth = lineStyle.width
        isAntiAlias = true
    }
    // The membership check keeps repeated updates from stacking copies of the same polyline.
    if (overlays.routePolyline !in map.overlays) {
        map.overlays.add(overlays.routePolyline)
    }

    val trackKey = routeTrack.trailPolylineKey()
    if (trackKey != overlays.routeKey) {
        // A track with fewer than two points clears the line, since one point draws no segment.
        overlays.routePolyline.setPoints(
            routeTrack
                .map(TrailMapPoint::toGeoPoint)
                .takeIf { it.size >= 2 }
                .orEmpty()
        )
        overlays.routeKey = trackKey
    }

    // Markers are synced on every call because titles, kinds and the click callback may change
    // with the same positions.
    syncPreviewMarkers(map, overlays.markers, markers, onMarkerClick)
    val markerKey = markers.trailPolylineKey()
    // The track and marker keys are part of this key, so changed content reframes the camera. With
    // identical inputs the camera stays, and a user's panning is kept.
    val nextViewportKey = "${viewport.center?.latitude}:${viewport.center?.longitude}:${viewport.zoom}:" +
        "${viewport.fitBounds}:$trackKey:$markerKey"
    if (nextViewportKey != overlays.viewportKey) {
        applyViewport(map, routeTrack, markers, viewport)
        overlays.viewportKey = nextViewportKey
    }
    map.invalidate()
}

/**
 * Marker objects are reused by index: extras are dropped from the end and from the map, and
 * missing ones are added, so both lists always match points in count.
 */
private fun syncPreviewMarkers(
    map: MapView,
    markerOverlays: MutableList<Marker>,
    points: List<TrailMapPoint>,
    onMarkerClick: ((TrailMapPoint) -> Unit)? = null
) {
    while (markerOverlays.size > points.size) {
        map.overlays.remove(markerOverlays.removeAt(markerOverlays.lastIndex))
    }
    while (markerOverlays.size < points.size) {
        Marker(map).apply {
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            map.overlays.add(this)
            markerOverlays.add(this)
        }
    }
    points.forEachIndexed { index, point ->
        markerOverlays[index].position = point.toGeoPoint()
        markerOverlays[index].title = point.title
        markerOverlays[index].icon = when (point.markerKind) {
            // A fresh Marker supplies the default pin icon.
            TrailMapMarkerKind.Route -> Marker(map).icon
            TrailMapMarkerKind.Gps -> dotMarkerDrawable(map.context, Color.rgb(46, 160, 255), 34)
            TrailMapMarkerKind.Gpx -> dotMarkerDrawable(map.context, Color.rgb(126, 201, 37), 28)
        }
        // The pin's tip sits at its bottom, so it is anchored there; round dots are centered on
        // the point.
        if (point.markerKind == TrailMapMarkerKind.Route) {
            markerOverlays[index].setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
        } else {
            markerOverlays[index].setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        }
        markerOverlays[index].setOnMarkerClickListener { marker, _ ->
            onMarkerClick?.invoke(point)
            marker.showInfoWindow()
            // The tap counts as handled only when a callback exists; the info window opens either
            // way.
            onMarkerClick != null
        }
    }
}

private fun dotMarkerDrawable(
    context: Context,
    color: Int,
    sizeDp: Int
): Drawable {
    val density = context.resources.displayMetrics.density
    // At density 2.0, 28 dp gives 56 px with a 6 px stroke. At density 0.5, 28 dp would give 14
    // px, so it is raised to 18, and the stroke floor is 2 px.
    val sizePx = (sizeDp * density).toInt().coerceAtLeast(18)
    return GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
        setStroke((3 * density).toInt().coerceAtLeast(2), Color.WHITE)
        setSize(sizePx, sizePx)
    }
}

/**
 * Fitting to bounds wins when at least two points exist, then an explicit center, then a lone
 * point. With none of these, the camera is left where it is.
 */
private fun applyViewport(
    map: MapView,
    routeTrack: List<TrailMapPoint>,
    markers: List<TrailMapPoint>,
    viewport: TrailMapViewport
) {
    val explicitCenter = viewport.center
    val framedPoints = routeTrack + markers

    if (viewport.fitBounds && framedPoints.size >= 2) {
        // Run once the view has a laid-out size to fit the box into (a posted call may still find it unplaced).
        map.doOnLayout {
            // The box move is animated, and boundsPadding is the border in pixels kept around the
            // points.
            map.zoomToBoundingBox(
                BoundingBox.fromGeoPoints(framedPoints.map(TrailMapPoint::toGeoPoint)),
                true,
                viewport.boundsPadding
            )
        }
    } else if (explicitCenter != null) {
        map.controller.setZoom(viewport.zoom)
        map.controller.setCenter(explicitCenter.toGeoPoint())
    } else if (framedPoints.size == 1) {
        map.controller.setZoom(viewport.zoom)
        map.controller.setCenter(framedPoints.first().toGeoPoint())
    }
}

/**
 * Locale.US keeps a dot as the decimal mark on every device, so keys stay stable; 45.1234567
 * becomes "45.123457".
 */
private fun Double.formatTrailKey(): String = "%.6f".format(Locale.US, this)
