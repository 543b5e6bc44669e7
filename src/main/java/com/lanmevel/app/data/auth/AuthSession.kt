/*
 * Holds a signed-in user's access and refresh tokens with their expiry times in milliseconds.
 */
package com.lanmevel.app.data.auth

data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val accessExpiresAtMillis: Long,
    val refreshExpiresAtMillis: Long,
    val user: AuthUser,
)
