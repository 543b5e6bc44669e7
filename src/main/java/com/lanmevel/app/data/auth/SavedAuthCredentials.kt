/*
 * Holds a login identifier and password pair as plain strings.
 */
package com.lanmevel.app.data.auth

data class SavedAuthCredentials(
    val identifier: String,
    val password: String
)
