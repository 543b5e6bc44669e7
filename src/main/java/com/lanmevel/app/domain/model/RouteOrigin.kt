/*
 * Enumerates four route origins, including an Unknown value.
 */
package com.lanmevel.app.domain.model

enum class RouteOrigin {
    LanmeVel,
    Community,
    OpenData,
    Unknown,
}
