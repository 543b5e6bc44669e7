/*
 * Names three location sources, ordered from LastKnown to PreciseGps.
 */
package com.lanmevel.app.ui.screens

internal enum class RecordingMapState {
    LastKnown,
    ApproximateGps,
    PreciseGps,
}
