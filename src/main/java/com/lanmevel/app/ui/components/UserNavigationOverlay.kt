/*
 * Draws the user's position on an osmdroid map as a green arrow when a bearing is known, or as a
 * circle when it is not, over a faint accuracy disc. Each new fix is eased in from where the
 * marker is currently drawn. animateTo stores a start and target location and bearing, plus a
 * start time and duration, all in mutable fields. draw samples those fields at the current uptime
 * and keeps asking for a redraw until the animation ends. Passing null to animateTo clears
 * everything, so draw then shows nothing.
 */
package com.lanmevel.app.ui.components

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.os.SystemClock

import com.lanmevel.app.domain.model.TrackingLocation

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

internal class UserNavigationOverlay : Overlay() {
    private var fromLocation: TrackingLocation? = null
    private var targetLocation: TrackingLocation? = null
    /**
     * Bearing the current animation starts from; it is only changed by animateTo.
     */
    private var currentBearing: Double? = null
    private var targetBearing: Double? = null
    private var animationStartMs = 0L
    private var animationDurationMs = 900L
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(126, 201, 37)
        style = Paint.Style.FILL
    }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 5f
    }
    private val accuracyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Alpha 42 of 255 keeps the accuracy disc faint under the marker.
        color = Color.argb(42, 126, 201, 37)
        style = Paint.Style.FILL
    }

    fun animateTo(nextLocation: TrackingLocation?, nextBearing: Double?) {
        if (nextLocation == null) {
            fromLocation = null
            targetLocation = null
            currentBearing = null
            targetBearing = null
            return
        }

        // Sampled before the fields change, so a new fix starts from the position drawn now
        // instead of jumping.
        val animatedLocationNow = interpolatedLocation(SystemClock.uptimeMillis()) ?: targetLocation
        // A repeated update with the same timestamp, coordinates and bearing returns here, so the
        // running animation is not restarted.
        val sameTarget = targetLocation?.timestampMillis == nextLocation.timestampMillis &&
            targetLocation?.latitude == nextLocation.latitude &&
            targetLocation?.longitude == nextLocation.longitude &&
            targetBearing == nextBearing
        if (sameTarget) return

        // On the first fix there is no animated position, so start and target are the same point
        // and the marker appears in place.
        fromLocation = animatedLocationNow ?: nextLocation
        targetLocation = nextLocation
        currentBearing = interpolatedBearing(SystemClock.uptimeMillis()) ?: currentBearing ?: nextBearing
        targetBearing = nextBearing
        animationStartMs = SystemClock.uptimeMillis()
        // The duration follows the gap between fix timestamps. An interpolated start is a copy of
        // the old target and keeps its timestamp, so fixes 1200 ms apart animate for 1200 ms. A
        // gap of 0 or 3000 ms falls back to 900 ms.
        animationDurationMs = (nextLocation.timestampMillis - (fromLocation?.timestampMillis ?: nextLocation.timestampMillis))
            .coerceAtLeast(0L)
            .takeIf { it in 500..2500 } ?: 900L
    }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        if (shadow) return
        val now = SystemClock.uptimeMillis()
        val location = interpolatedLocation(now) ?: return
        val bearing = interpolatedBearing(now)
        val point = GeoPoint(location.latitude, location.longitude)
        val screen = Point()
        mapView.projection.toPixels(point, screen)
        // Only accuracies strictly between 0 and 250 metres are drawn. Null, zero or larger values
        // skip the disc.
        val accuracy = location.accuracyMeters?.takeIf { it > 0f && it < 250f }
        if (accuracy != null) {
            val radius = mapView.projection.metersToPixels(accuracy)
            canvas.drawCircle(screen.x.toFloat(), screen.y.toFloat(), radius, accuracyPaint)
        }
        // save and restore keep the rotation from affecting anything drawn after this overlay.
        canvas.save()
        // The canvas already turns with the map, so the arrow, drawn pointing up, is turned by the
        // bearing alone.
        canvas.rotate((bearing ?: 0.0).toFloat(), screen.x.toFloat(), screen.y.toFloat())
        if (bearing != null) {
            val path = Path().apply {
                val x = screen.x.toFloat()
                val y = screen.y.toFloat()
                // The triangle's tip is 26 px above the fix and its 30 px wide base is 14 px below
                // it.
                moveTo(x, y - 26f)
                lineTo(x - 15f, y + 14f)
                lineTo(x + 15f, y + 14f)
                close()
            }
            canvas.drawPath(path, fill)
            canvas.drawPath(path, stroke)
        } else {
            canvas.drawCircle(screen.x.toFloat(), screen.y.toFloat(), 13f, fill)
            canvas.drawCircle(screen.x.toFloat(), screen.y.toFloat(), 13f, stroke)
        }
        canvas.restore()
        // This redraws about every 33 ms until progress reaches 1, then stops until the next
        // change.
        if (animationProgress(now) < 1.0) mapView.postInvalidateDelayed(33L)
    }

    private fun interpolatedLocation(now: Long): TrackingLocation? {
        val from = fromLocation
        val to = targetLocation
        // When there is no start, the target, or null after a clear, is shown as is.
        if (from == null) return to
        if (to == null) return null
        val progress = animationProgress(now)
        if (progress >= 1.0) return to
        return to.copy(
            latitude = lerp(from.latitude, to.latitude, progress),
            longitude = lerp(from.longitude, to.longitude, progress),
        )
    }

    private fun interpolatedBearing(now: Long): Double? {
        val to = targetBearing ?: return currentBearing
        val from = currentBearing ?: return to
        val progress = animationProgress(now)
        // This is the shortest signed turn. For example, from 350 to 10 gives (200 % 360) - 180 =
        // +20 degrees, not -340.
        val delta = (((to - from + 540.0) % 360.0) - 180.0)
        // Adding 360 keeps the result non-negative. Halfway through 350→10, this gives (350 + 10 +
        // 360) % 360 = 0.
        return (from + delta * progress + 360.0) % 360.0
    }

    private fun animationProgress(now: Long): Double {
        // This avoids dividing by a zero duration and treats the animation as finished.
        if (animationDurationMs <= 0L) return 1.0
        return ((now - animationStartMs).toDouble() / animationDurationMs).coerceIn(0.0, 1.0)
    }
}
