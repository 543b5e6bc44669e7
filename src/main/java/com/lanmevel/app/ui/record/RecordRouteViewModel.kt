/*
 * Drives the route-recording screen by sending start, pause, resume and finish intents to
 * LocationTrackingService and folding three store flows (tracking snapshot, saved drafts, auth
 * session) into one RecordRouteUiState that the screen observes. Finishing a recording asks
 * RecordedRouteDraftStore to build a draft from the finished session, and that draft becomes the
 * selected one. A selected draft can be edited, given photos, checked for duplicates and submitted
 * through RouteProposalRepository. The starting and finishing flags and submissionState reject
 * repeated taps while an earlier request is still pending.
 */
package com.lanmevel.app.ui.record

import android.app.Application
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanmevel.app.data.auth.AuthSessionStore
import com.lanmevel.app.data.recording.RecordedRouteDraftStore
import com.lanmevel.app.data.recording.RouteDuplicateException
import com.lanmevel.app.data.recording.RouteProposalRepository
import com.lanmevel.app.domain.model.RecordedRouteDraft
import com.lanmevel.app.tracking.LocationTrackingService
import com.lanmevel.app.tracking.TrackingSessionStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RecordRouteViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application.applicationContext
    private val _uiState = MutableStateFlow(RecordRouteUiState())
    val uiState: StateFlow<RecordRouteUiState> = _uiState.asStateFlow()

    /**
     * Debounce flags for startRecording and finishRecording; they are plain vars, read and written
     * on the main thread by the public calls and by viewModelScope coroutines.
     */
    private var starting = false
    private var finishing = false

    init {
        // Each store is initialised with the application context here, before the coroutines below
        // collect its flow.
        TrackingSessionStore.init(appContext)
        RecordedRouteDraftStore.init(appContext)
        AuthSessionStore.init(appContext)
        viewModelScope.launch {
            TrackingSessionStore.snapshot.collect { trackingSnapshot ->
                _uiState.update { it.copy(session = trackingSnapshot) }
            }
        }
        viewModelScope.launch {
            // When the stored list changes, selectedDraft is swapped for the stored copy with the
            // same id, so changes made through the store show up; if that id is gone from the
            // list, the old selected object is kept rather than cleared.
            RecordedRouteDraftStore.drafts.collect { drafts ->
                _uiState.update { state ->
                    state.copy(
                        drafts = drafts,
                        selectedDraft = state.selectedDraft?.let { selected ->
                            drafts.firstOrNull { it.id == selected.id } ?: selected
                        },
                    )
                }
            }
        }
        viewModelScope.launch {
            // isAuthenticated only records whether a session exists; submitProposal refuses to
            // send when it is false.
            AuthSessionStore.session.collect { session ->
                _uiState.update { it.copy(isAuthenticated = session != null) }
            }
        }
    }

    fun setActivity(activity: String) {
        _uiState.update { it.copy(activity = activity) }
    }

    fun startRecording() {
        val state = _uiState.value
        // The starting flag blocks a second tap for about one second; it is cleared by the delayed
        // coroutine below, not by any reply from the service.
        if (starting) return
        if (state.activeSession) {
            _uiState.update { it.copy(message = "Terminez ou reprenez la sortie active avant de creer un nouveau parcours.") }
            return
        }
        starting = true
        // The activity chosen through setActivity is handed to the service with the start request.
        val intent = LocationTrackingService.startRecordingIntent(appContext, state.activity)
        ContextCompat.startForegroundService(appContext, intent)
        _uiState.update { it.copy(message = "Enregistrement en cours.") }
        viewModelScope.launch {
            delay(1_000)
            starting = false
        }
    }

    fun pauseRecording() {
        appContext.startService(LocationTrackingService.actionIntent(appContext, LocationTrackingService.ACTION_PAUSE))
    }

    fun resumeRecording() {
        appContext.startService(LocationTrackingService.actionIntent(appContext, LocationTrackingService.ACTION_RESUME))
    }

    fun finishRecording() {
        if (finishing) return
        finishing = true
        // The draft is not read here: saveFinishedSession runs after a fixed 500 ms pause
        // following this finish intent, not after any signal from the service.
        appContext.startService(LocationTrackingService.actionIntent(appContext, LocationTrackingService.ACTION_FINISH))
        viewModelScope.launch {
            delay(500)
            // A null result means no draft was made, reported as a trace too short; selectedDraft
            // is then set to null.
            val draft = RecordedRouteDraftStore.saveFinishedSession(appContext, _uiState.value.activity)
            _uiState.update {
                it.copy(
                    selectedDraft = draft,
                    message = if (draft == null) {
                        "Trace trop courte pour creer un brouillon."
                    } else {
                        "Parcours enregistre sur le telephone."
                    },
                )
            }
            // Cleared only after the draft has been saved and the state updated, so finish taps
            // during that wait are ignored.
            finishing = false
        }
    }

    fun importGpx(uri: Uri) {
        // GPX import is refused while a tracking session is active, like starting a new recording.
        if (_uiState.value.activeSession) {
            _uiState.update { it.copy(message = "Terminez la sortie active avant d'importer un GPX.") }
            return
        }
        viewModelScope.launch {
            runCatching {
                // Two failure paths: an exception (for example an unreadable file) reaches
                // onFailure, while a null draft (invalid GPX or too-short trace) reaches onSuccess
                // with its own message.
                RecordedRouteDraftStore.importGpx(appContext, uri, _uiState.value.activity)
            }.onSuccess { draft ->
                _uiState.update {
                    it.copy(
                        selectedDraft = draft,
                        message = if (draft == null) "GPX invalide ou trace trop courte." else "GPX importe. Completez les infos avant de proposer.",
                    )
                }
            }.onFailure {
                _uiState.update { state -> state.copy(message = "Import GPX impossible. Verifiez le fichier.") }
            }
        }
    }

    fun selectDraft(draft: RecordedRouteDraft) {
        // Clears the duplicate results, message and submission state so nothing from the
        // previously selected draft carries over.
        _uiState.update { it.copy(selectedDraft = draft, duplicateCandidates = emptyList(), message = null, submissionState = RecordRouteSubmissionState.Idle) }
    }

    fun updateDraft(draft: RecordedRouteDraft) {
        // Persists first; the drafts collector will then also refresh selectedDraft by id from the
        // stored list.
        RecordedRouteDraftStore.upsert(appContext, draft)
        _uiState.update { it.copy(selectedDraft = draft) }
    }

    fun deleteDraft(draft: RecordedRouteDraft) {
        RecordedRouteDraftStore.delete(appContext, draft.id)
        // Selection, duplicate candidates and message are reset only when the deleted draft is the
        // selected one; deleting any other draft leaves them as they were.
        _uiState.update { state ->
            state.copy(
                selectedDraft = if (state.selectedDraft?.id == draft.id) null else state.selectedDraft,
                duplicateCandidates = if (state.selectedDraft?.id == draft.id) emptyList() else state.duplicateCandidates,
                message = if (state.selectedDraft?.id == draft.id) null else state.message,
            )
        }
    }

    fun addPhotoUris(uris: List<Uri>) {
        val draft = _uiState.value.selectedDraft ?: return
        // Existing photos come first, so the cap drops new ones: with 6 stored and 4 added, one of
        // them already stored, distinct leaves 9 and take(8) keeps the 6 old plus the first 2 new.
        val merged = (draft.photoUris + uris.map(Uri::toString))
            .distinct()
            .take(8)
        updateDraft(draft.copy(photoUris = merged))
    }

    fun addPhotoUri(uri: Uri) {
        addPhotoUris(listOf(uri))
    }

    fun acknowledgeDuplicate() {
        val draft = _uiState.value.selectedDraft ?: return
        // The acknowledgement is stored on the draft itself and persisted through updateDraft.
        updateDraft(draft.copy(duplicateAck = true))
        _uiState.update { it.copy(message = "Le parcours restera soumis a moderation.") }
    }

    fun checkDuplicates() {
        val draft = _uiState.value.selectedDraft ?: return
        // A check already in flight makes this a no-op; the draft captured above is the one
        // checked, even if it is edited before the result arrives.
        if (_uiState.value.submissionState == RecordRouteSubmissionState.CheckingDuplicates) return
        _uiState.update { it.copy(submissionState = RecordRouteSubmissionState.CheckingDuplicates) }
        viewModelScope.launch {
            runCatching { RouteProposalRepository.duplicateCandidates(draft) }
                .onSuccess { candidates ->
                    _uiState.update {
                        it.copy(
                            duplicateCandidates = candidates,
                            submissionState = RecordRouteSubmissionState.Idle,
                            message = if (candidates.isEmpty()) {
                                "Aucun doublon detecte automatiquement."
                            } else {
                                "Doublon possible detecte."
                            },
                        )
                    }
                }
                .onFailure {
                    // On failure the state becomes Error rather than Idle, and the candidate list
                    // from any earlier check is left in place.
                    _uiState.update {
                        it.copy(
                            submissionState = RecordRouteSubmissionState.Error,
                            message = "Anti-doublon indisponible hors reseau.",
                        )
                    }
                }
        }
    }

    fun submitProposal() {
        val draft = _uiState.value.selectedDraft ?: return
        // Guards run in order: no selected draft, a submission already running, then no login;
        // only the login case shows a message.
        if (_uiState.value.submissionState == RecordRouteSubmissionState.Submitting) return
        if (!_uiState.value.isAuthenticated) {
            _uiState.update { it.copy(message = "Connectez-vous dans Mon espace avant de proposer.") }
            return
        }
        _uiState.update { it.copy(submissionState = RecordRouteSubmissionState.Submitting) }
        viewModelScope.launch {
            // Sends the draft captured before launch, so edits made during submission are not part
            // of this proposal.
            runCatching { RouteProposalRepository.propose(appContext, draft) }
                .onSuccess { result ->
                    RecordedRouteDraftStore.markSubmitted(appContext, draft.id, result.id)
                    // The local copy gets the returned post id to match what markSubmitted just
                    // stored.
                    val updated = draft.copy(submittedPostId = result.id)
                    _uiState.update {
                        it.copy(
                            selectedDraft = updated,
                            duplicateCandidates = result.candidates,
                            submissionState = RecordRouteSubmissionState.Success,
                            message = if (result.status.equals("publish", ignoreCase = true)) {
                                "Parcours publie (#${result.id})."
                            } else {
                                "Proposition envoyee en moderation (#${result.id})."
                            },
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        // Only RouteDuplicateException brings new candidates; any other error
                        // keeps the current candidates and reports that the draft stays saved on
                        // the phone.
                        val duplicate = error as? RouteDuplicateException
                        it.copy(
                            duplicateCandidates = duplicate?.candidates ?: it.duplicateCandidates,
                            submissionState = RecordRouteSubmissionState.Error,
                            message = duplicate?.let { "Ce parcours existe peut-etre deja. Verifiez avant de proposer." }
                                ?: "Enregistre sur le telephone. Synchronisation possible plus tard.",
                        )
                    }
                }
        }
    }
}
