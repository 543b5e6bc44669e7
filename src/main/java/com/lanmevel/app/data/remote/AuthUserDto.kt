/*
 * User profile whose id, display_name and username are required; avatar, plan, entitlements, stats
 * and badges default to null.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class AuthUserDto(
    val id: Long,
    @Json(name = "display_name") val displayName: String,
    val username: String,
    val avatar: String? = null,
    val plan: String? = null,
    val entitlements: EntitlementsDto? = null,
    val stats: AuthStatsDto? = null,
    val badges: List<String>? = null,
)
