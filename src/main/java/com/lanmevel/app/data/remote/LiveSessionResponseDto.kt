/*
 * Session state returned by every live call; the null defaults cover responses without a URL or
 * times, which stay unparsed strings.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class LiveSessionResponseDto(
    @Json(name = "session_id") val sessionId: Long,
    @Json(name = "public_url") val publicUrl: String? = null,
    val status: String,
    @Json(name = "expires_at") val expiresAt: String? = null,
    @Json(name = "last_update_at") val lastUpdateAt: String? = null,
)
