/*
 * Holds compile-time constants for the server base address and the app API path prefix.
 */
package com.lanmevel.app.data.remote

object ApiConfig {
    const val BASE_URL = "https://trail-app.example/"
    const val APP_API_PATH = "wp-json/trail-app/v1/"
}
