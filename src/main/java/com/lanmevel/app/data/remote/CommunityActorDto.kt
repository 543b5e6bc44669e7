/*
 * Author details attached to an activity; every field is optional.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class CommunityActorDto(
    val id: Int? = null,
    @Json(name = "display_name") val displayName: String? = null,
    val avatar: String? = null,
    val level: Int? = null,
)
