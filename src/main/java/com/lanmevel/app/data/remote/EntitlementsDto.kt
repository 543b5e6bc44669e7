/*
 * Entitlement payload: the plan and features are required, while the expiry, source and waypoint
 * limit default to null when missing.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class EntitlementsDto(
    val plan: String,
    val features: EntitlementFeaturesDto,
    @Json(name = "expires_at")
    val expiresAt: String? = null,
    @Json(name = "plus_source")
    val plusSource: String? = null,
    @Json(name = "max_waypoints")
    val maxWaypoints: Int? = null,
)
