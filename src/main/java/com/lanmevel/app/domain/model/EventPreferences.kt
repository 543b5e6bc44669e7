/*
 * Groups a notification flag, a radius in whole kilometres and a list of selected activities.
 */
package com.lanmevel.app.domain.model

data class EventPreferences(
    val notificationsEnabled: Boolean,
    val radiusKm: Int,
    val activities: List<EventActivity>,
)
