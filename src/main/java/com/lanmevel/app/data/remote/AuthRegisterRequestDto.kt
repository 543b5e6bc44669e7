/*
 * Carries the registration request body; Moshi maps deviceName to the device_name key.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class AuthRegisterRequestDto(
    val username: String,
    val email: String,
    val password: String,
    @Json(name = "device_name") val deviceName: String,
)
