/*
 * Groups a route, its summary, activity items and privacy flags into one object.
 */
package com.lanmevel.app.data.remote

data class CommunityRouteActivityDto(
    val route: CommunityRouteDto? = null,
    val summary: CommunityRouteSummaryDto? = null,
    val items: List<CommunityActivityDto>? = null,
    val privacy: CommunityPrivacyDto? = null,
)
