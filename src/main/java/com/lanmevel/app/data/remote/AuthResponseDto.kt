/*
 * Parses an authentication reply: access and refresh tokens with their expires_in values, plus the
 * user profile.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class AuthResponseDto(
    @Json(name = "access_token") val accessToken: String,
    @Json(name = "expires_in") val expiresIn: Long,
    @Json(name = "refresh_token") val refreshToken: String,
    @Json(name = "refresh_expires_in") val refreshExpiresIn: Long,
    val user: AuthUserDto,
)
