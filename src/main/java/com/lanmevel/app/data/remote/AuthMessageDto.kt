/*
 * Reply type of logout and account deletion, with an optional ok flag and message.
 */
package com.lanmevel.app.data.remote

data class AuthMessageDto(
    val ok: Boolean? = null,
    val message: String? = null,
)
