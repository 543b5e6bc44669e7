/*
 * Login request body: identifier and password, plus the device name sent as device_name.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class AuthLoginRequestDto(
  val identifier: String,
  val password: String,
  @Json(name = "device_name") val deviceName: String,
)
