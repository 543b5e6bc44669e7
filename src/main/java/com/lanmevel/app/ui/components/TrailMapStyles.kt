/*
 * Shared line styles for drawing routes and tracks on the map.
 */
package com.lanmevel.app.ui.components

import android.graphics.Color

object TrailMapStyles {
    val RouteToFollow = TrailMapLineStyle(
        color = Color.rgb(126, 201, 37),
        width = 10f,
    )

    /**
     * Uses the same green as RouteToFollow, one unit thinner.
     */
    val PreviewRoute = TrailMapLineStyle(
        color = Color.rgb(126, 201, 37),
        width = 9f,
    )

    /**
     * Blue and the thinnest style, so a recorded track stands apart from the green route styles.
     */
    val RecordedTrack = TrailMapLineStyle(
        color = Color.rgb(46, 160, 255),
        width = 8f,
    )
}
