/*
 * A sealed event type whose single case carries a nullable public URL, a route title and the
 * contacts for a live SMS.
 */
package com.lanmevel.app.ui.follow

import com.lanmevel.app.data.trusted.TrustedContact

sealed interface FollowRouteEvent {
    data class OpenLiveSms(
        val publicUrl: String?,
        val routeTitle: String,
        val contacts: List<TrustedContact>,
    ) : FollowRouteEvent
}
