/*
 * Wrapper for a list of events; items stays null when absent.
 */
package com.lanmevel.app.data.remote

data class MyEventsDto(
    val items: List<EventDto>? = null,
)
