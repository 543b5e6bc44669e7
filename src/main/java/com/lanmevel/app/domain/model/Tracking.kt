/*
 * Adds isPaused to TrackingStatus, true for any of three pause states.
 */
package com.lanmevel.app.domain.model

val TrackingStatus.isPaused: Boolean get() =
    this == TrackingStatus.PAUSED || this == TrackingStatus.AUTO_PAUSED || this == TrackingStatus.MANUAL_PAUSED
