/*
 * Holds the parameters of a loop request and turns them into a single target distance in meters.
 */
package com.lanmevel.app.data.loops

import com.lanmevel.app.domain.model.GeoPointValue
import com.lanmevel.app.domain.model.NavigationActivity
import com.lanmevel.app.domain.model.RoutePreference

data class LoopCriteria(
    val start: GeoPointValue,
    val activity: NavigationActivity,
    val preference: RoutePreference,
    val mode: LoopTargetMode,
    val distanceKm: Double,
    val durationMinutes: Int,
    val level: LoopLevel,
) {
    fun targetDistanceMeters(): Double {
        val baseKm = if (mode == LoopTargetMode.Distance) {
            distanceKm
        } else {
            // Duration mode converts minutes to hours and multiplies by the activity's reference
            // speed to get kilometres.
            referenceSpeedKmh(activity) * (durationMinutes / 60.0)
        }
        // The level scales the base distance: Easy trims 8 percent, Sport adds 12 percent.
        val adjusted = when (level) {
            LoopLevel.Easy -> baseKm * 0.92
            LoopLevel.Normal -> baseKm
            LoopLevel.Sport -> baseKm * 1.12
        }
        // Clamps to 1–80 km before converting, so Sport at 10 km yields 11 200 m, while Easy at
        // 0.5 km gives 0.46 km, raised to 1 000 m.
        return adjusted.coerceIn(1.0, 80.0) * 1000.0
    }
}
