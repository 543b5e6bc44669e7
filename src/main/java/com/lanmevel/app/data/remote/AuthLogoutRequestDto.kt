/*
 * Logout request body; the refresh token may be null and is sent as refresh_token.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class AuthLogoutRequestDto(
  @Json(name = "refresh_token") val refreshToken: String?,
)
