/*
 * Immutable state holding tracking and live-session snapshots, the trail, incident types and
 * incidents, trusted contacts with a set of selected contact ids, and optional messages and
 * completion result. Every field has a default of an empty collection, false or null, so a default
 * instance is valid before any data arrives.
 */
package com.lanmevel.app.ui.follow

import com.lanmevel.app.data.completions.CompletionResult
import com.lanmevel.app.data.live.LiveSessionSnapshot
import com.lanmevel.app.data.trusted.TrustedContact
import com.lanmevel.app.domain.model.TrackingLocation
import com.lanmevel.app.domain.model.TrackingSessionSnapshot
import com.lanmevel.app.domain.model.TrailIncident
import com.lanmevel.app.domain.model.TrailIncidentType

data class FollowRouteUiState(
    val tracking: TrackingSessionSnapshot = TrackingSessionSnapshot(),
    val liveSession: LiveSessionSnapshot = LiveSessionSnapshot(),
    val trail: List<TrackingLocation> = emptyList(),
    val incidentTypes: List<TrailIncidentType> = emptyList(),
    val incidents: List<TrailIncident> = emptyList(),
    val trustedContacts: List<TrustedContact> = emptyList(),
    val selectedContactIds: Set<String> = emptySet(),
    val showContactPrompt: Boolean = false,
    val contactMessage: String? = null,
    val statusMessage: String? = null,
    val incidentMessage: String? = null,
    val completionMessage: String? = null,
    val completion: CompletionResult? = null,
) {
    /**
     * Recomputed on each read, this keeps only the contacts whose id is in selectedContactIds, in
     * trustedContacts order, and drops selected ids that match no contact. For example, ids {a, z}
     * over contacts [a, b] give [a].
     */
    val selectedContacts: List<TrustedContact>
        get() = trustedContacts.filter { selectedContactIds.contains(it.id) }
}
