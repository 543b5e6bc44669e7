/*
 * Kinds of map marker; TrailMapPoint defaults to Route.
 */
package com.lanmevel.app.ui.components

enum class TrailMapMarkerKind {
    Route,
    Gps,
    Gpx,
}
