/*
 * Token refresh request body pairing the refresh token with the device name, both required.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class AuthRefreshRequestDto(
  @Json(name = "refresh_token") val refreshToken: String,
  @Json(name = "device_name") val deviceName: String,
)
