/*
 * Route reference with a required id and an optional title and url.
 */
package com.lanmevel.app.domain.model

data class EventRoute(
    val id: String,
    val title: String?,
    val url: String?,
)
