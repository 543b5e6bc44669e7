/*
 * Request body for Google sign-in, sending an ID token and device name under snake_case keys.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class AuthGoogleRequestDto(
  @Json(name = "id_token") val idToken: String,
  @Json(name = "device_name") val deviceName: String,
)
