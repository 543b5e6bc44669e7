/*
 * Optional id, title and url of an event route, each null by default.
 */
package com.lanmevel.app.data.remote

data class EventRouteDto(
    val id: Int? = null,
    val title: String? = null,
    val url: String? = null
)
