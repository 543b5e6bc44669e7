/*
 * Abandon response whose fields all default to null, so any may be absent.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class MissionAbandonDto(
    @Json(name = "mission_id") val missionId: String? = null,
    val state: String? = null,
    @Json(name = "xp_awarded") val xpAwarded: Int? = null,
)
