/*
 * Describes one trail incident kind: slug, label, icon and optional expiry days.
 */
package com.lanmevel.app.domain.model

data class TrailIncidentType(
    val slug: String,
    val label: String,
    val icon: String,
    val expiresDays: Int?,
)
