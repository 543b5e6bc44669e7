/*
 * Pairs an activity type with optional minutes, label, type and source label.
 */
package com.lanmevel.app.domain.model

data class RouteTime(
    val activity: ActivityType,
    val minutes: Int?,
    val label: String?,
    val type: String?,
    val sourceLabel: String?
)
