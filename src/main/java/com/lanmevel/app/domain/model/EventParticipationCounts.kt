/*
 * Two integer tallies, going and interested, with no bounds checked here.
 */
package com.lanmevel.app.domain.model

data class EventParticipationCounts(
    val going: Int,
    val interested: Int,
)
