/*
 * Bundles the record screen's tracking snapshot, drafts, duplicate candidates and submission stage
 * into one value, and derives from the session's status and route id which kind of session is
 * running.
 */
package com.lanmevel.app.ui.record

import com.lanmevel.app.domain.model.DuplicateCandidate
import com.lanmevel.app.domain.model.RecordedRouteDraft
import com.lanmevel.app.domain.model.TrackingLocation
import com.lanmevel.app.domain.model.TrackingSessionSnapshot
import com.lanmevel.app.domain.model.TrackingStatus
import com.lanmevel.app.domain.model.isPaused
import com.lanmevel.app.tracking.TrackingSessionStore

data class RecordRouteUiState(
    val session: TrackingSessionSnapshot = TrackingSessionSnapshot(),
    val activity: String = "VTT",
    val drafts: List<RecordedRouteDraft> = emptyList(),
    val selectedDraft: RecordedRouteDraft? = null,
    val duplicateCandidates: List<DuplicateCandidate> = emptyList(),
    val message: String? = null,
    val submissionState: RecordRouteSubmissionState = RecordRouteSubmissionState.Idle,
    val isAuthenticated: Boolean = false,
) {
    /**
     * True while the status is ACTIVE or any status that isPaused accepts.
     */
    val activeSession: Boolean
        get() = session.status == TrackingStatus.ACTIVE || session.status.isPaused

    /**
     * A null route id gives false, so only ids prefixed record- count.
     */
    val activeRecordingSession: Boolean
        get() = activeSession && session.routeId?.startsWith("record-") == true

    val blockingExistingSession: Boolean
        get() = activeSession && !activeRecordingSession

    /**
     * Recomputed on each access; a null or blank route id returns an empty list without reading
     * the store.
     */
    val activePoints: List<TrackingLocation>
        get() = session.routeId
            ?.takeIf { it.isNotBlank() }
            ?.let(TrackingSessionStore::readLocations)
            .orEmpty()
}
