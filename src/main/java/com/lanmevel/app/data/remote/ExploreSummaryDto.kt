/*
 * Carries an explore reply's title and counts of nearby routes, missions to verify, active
 * incidents and new items, all nullable.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class ExploreSummaryDto(
    val title: String? = null,
    @Json(name = "routes_nearby") val routesNearby: Int? = null,
    @Json(name = "missions_to_verify") val missionsToVerify: Int? = null,
    @Json(name = "active_incidents") val activeIncidents: Int? = null,
    @Json(name = "new_for_me") val newForMe: Int? = null
)
