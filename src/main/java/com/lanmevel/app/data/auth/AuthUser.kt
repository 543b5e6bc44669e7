/*
 * Profile of the signed-in user; the avatar is optional and may be null.
 */
package com.lanmevel.app.data.auth

data class AuthUser(
    val id: Long,
    val displayName: String,
    val username: String,
    val avatar: String?
)
