/*
 * Backs the route-following screen by merging the tracking and live-share store snapshots, trusted
 * contacts, incident data and completion results into one FollowRouteUiState. The init block
 * initialises the three session stores and then collects the tracking and live snapshots into that
 * state for the ViewModel's lifetime. User actions either update the state at once or launch a
 * coroutine that calls a repository and writes a message field back. Tracking is started through a
 * foreground service and later controlled by action intents, while one-shot navigation such as
 * opening the SMS composer goes out through the events flow.
 */
package com.lanmevel.app.ui.follow

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanmevel.app.data.auth.AuthSessionStore
import com.lanmevel.app.data.completions.CompletionRepository
import com.lanmevel.app.data.completions.CompletionSyncStatus
import com.lanmevel.app.data.incidents.IncidentRepository
import com.lanmevel.app.data.live.LiveRepository
import com.lanmevel.app.data.live.LiveSessionStore
import com.lanmevel.app.data.trusted.ContactSaveResult
import com.lanmevel.app.data.trusted.TrustedContact
import com.lanmevel.app.data.trusted.TrustedContactStore
import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.domain.model.TrackingLocation
import com.lanmevel.app.domain.model.TrackingSessionSnapshot
import com.lanmevel.app.domain.model.TrackingStatus
import com.lanmevel.app.domain.model.TrailIncident
import com.lanmevel.app.domain.model.TrailIncidentType
import com.lanmevel.app.tracking.LocationTrackingService
import com.lanmevel.app.tracking.TrackingSessionStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class FollowRouteViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val appContext = application.applicationContext

    /**
     * Single source of UI truth; every write goes through update so the collectors and action
     * coroutines modify it atomically instead of overwriting each other's fields.
     */
    private val _uiState = MutableStateFlow(FollowRouteUiState())
    val uiState: StateFlow<FollowRouteUiState> = _uiState.asStateFlow()

    /**
     * Created with no replay or buffer, so an event emitted while no collector is subscribed is
     * not kept for later collectors.
     */
    private val _events = MutableSharedFlow<FollowRouteEvent>()
    val events: SharedFlow<FollowRouteEvent> = _events.asSharedFlow()

    init {
        // The stores are initialised before their snapshot flows are collected below and before
        // any action reads them.
        TrackingSessionStore.init(appContext)
        LiveSessionStore.init(appContext)
        AuthSessionStore.init(appContext)
        viewModelScope.launch {
            // Each new tracking snapshot replaces the tracking field and re-reads the stored trail
            // for its route; a null or blank routeId yields an empty trail rather than a read.
            TrackingSessionStore.snapshot.collect { tracking ->
                _uiState.update { state ->
                    state.copy(
                        tracking = tracking,
                        trail = tracking.routeId
                            ?.takeIf { it.isNotBlank() }
                            ?.let { TrackingSessionStore.readLocations(it) }
                            .orEmpty(),
                    )
                }
            }
        }
        viewModelScope.launch {
            LiveSessionStore.snapshot.collect { liveSession ->
                _uiState.update { it.copy(liveSession = liveSession) }
            }
        }
        // Loads contacts synchronously so the first emitted state already lists them.
        reloadTrustedContacts()
    }

    /**
     * Runs its steps in order: refresh contacts, try to upload pending incident reports, load
     * incident types, then fetch this route's incidents. A failed sync or type load is ignored,
     * and in that case the previous incidentTypes stay in place.
     */
    fun loadRouteContext(routeId: String) {
        Log.d("CheminRouteFlow", "LOAD_ROUTE_CONTEXT routeId=$routeId")
        viewModelScope.launch {
            reloadTrustedContacts()
            runCatching { IncidentRepository.syncPending(appContext) }
            runCatching { IncidentRepository.incidentTypes() }
                .onSuccess { types -> _uiState.update { it.copy(incidentTypes = types) } }
            refreshRouteIncidents(routeId)
        }
    }

    /**
     * Opens the contact prompt with cleared messages, then starts tracking without waiting for it
     * to succeed.
     */
    fun startRoute(route: Route) {
        Log.d("CheminRouteFlow", "START_ROUTE routeId=${route.id} title=${route.title}")
        _uiState.update {
            it.copy(
                showContactPrompt = true,
                contactMessage = null,
                statusMessage = null,
            )
        }
        startTracking(route)
        // Watchdog: after 2.5 s, if the snapshot belongs to another route or is still NOT_STARTED,
        // an issue is recorded. For example, if the service never reported and routeId is still
        // the previous route's id, the GPS-failure message is stored.
        viewModelScope.launch {
            delay(2500)
            val snapshot = TrackingSessionStore.snapshot.value
            if (snapshot.routeId != route.id || snapshot.status == TrackingStatus.NOT_STARTED) {
                TrackingSessionStore.updateIssue("Le suivi GPS n'a pas pu demarrer sur ce telephone.")
            }
        }
    }

    /**
     * Pause, resume and finish are sent as plain service intents to the already running tracking
     * service; state changes arrive back only through TrackingSessionStore.snapshot.
     */
    fun pauseRoute() {
        appContext.startService(
            LocationTrackingService.actionIntent(appContext, LocationTrackingService.ACTION_PAUSE),
        )
    }

    fun resumeRoute() {
        appContext.startService(
            LocationTrackingService.actionIntent(appContext, LocationTrackingService.ACTION_RESUME),
        )
    }

    fun finishRoute() {
        appContext.startService(
            LocationTrackingService.actionIntent(appContext, LocationTrackingService.ACTION_FINISH),
        )
    }

    fun dismissContactPrompt() {
        _uiState.update { it.copy(showContactPrompt = false) }
    }

    /**
     * Opens the same prompt as startRoute without starting tracking; contacts are reloaded first
     * so stale selections are dropped.
     */
    fun requestLiveSharePrompt() {
        reloadTrustedContacts()
        _uiState.update {
            it.copy(
                showContactPrompt = true,
                contactMessage = null,
                statusMessage = null,
            )
        }
    }

    /**
     * Maps each save result to a user message, then reloads so a newly saved contact appears in
     * the list; the when is exhaustive over the four results shown.
     */
    fun addTrustedContact(name: String, phone: String) {
        val result = TrustedContactStore.add(appContext, name, phone)
        val message = when (result) {
            ContactSaveResult.Saved -> "Proche ajoute localement."
            ContactSaveResult.Duplicate -> "Ce contact est deja dans vos proches."
            ContactSaveResult.LimitReached -> "Vous avez atteint la limite gratuite de 3 proches."
            ContactSaveResult.Invalid -> "Nom ou numero invalide."
        }
        _uiState.update { it.copy(contactMessage = message) }
        reloadTrustedContacts()
    }

    fun contactReadFailed() {
        _uiState.update { it.copy(contactMessage = "Impossible de lire ce numero.") }
    }

    /**
     * Adds the id to the selection set if absent, otherwise removes it.
     */
    fun toggleContact(contact: TrustedContact) {
        _uiState.update { state ->
            val selected = if (contact.id in state.selectedContactIds) {
                state.selectedContactIds - contact.id
            } else {
                state.selectedContactIds + contact.id
            }
            state.copy(selectedContactIds = selected)
        }
    }

    /**
     * Captures the selection before any check. Sign-in is checked before the selection, so a
     * signed-out user with no contacts selected sees the sign-in message. Both failures keep the
     * prompt open and return without any network call.
     */
    fun createLiveShare(route: Route) {
        val selectedContacts = _uiState.value.selectedContacts
        if (AuthSessionStore.session.value == null) {
            _uiState.update {
                it.copy(
                    showContactPrompt = true,
                    contactMessage = "Connectez-vous dans Mon espace avant de prevenir vos proches.",
                    statusMessage = null,
                )
            }
            return
        }
        if (selectedContacts.isEmpty()) {
            _uiState.update {
                it.copy(
                    showContactPrompt = true,
                    contactMessage = "Selectionnez au moins un proche.",
                    statusMessage = null,
                )
            }
            return
        }
        // Closes the prompt and shows progress before the network call starts.
        _uiState.update { it.copy(showContactPrompt = false, contactMessage = null, statusMessage = "Creation du lien prive...") }
        viewModelScope.launch {
            // Only the number of selected contacts is sent to the live repository; the contacts
            // themselves travel in the OpenLiveSms event.
            runCatching { LiveRepository.create(route, selectedContacts.size) }
                .onSuccess { result ->
                    Log.d("CheminRouteFlow", "CREATE_LIVE_SESSION routeId=${route.id} title=${route.title} sessionId=${result.sessionId}")
                    // Pushes an initial position so the new link shows a location before the
                    // tracking flow reports again; the SMS event is emitted only after that
                    // attempt.
                    sendCurrentLivePosition()
                    _events.emit(
                        FollowRouteEvent.OpenLiveSms(
                            publicUrl = result.publicUrl,
                            routeTitle = route.title,
                            contacts = selectedContacts,
                        ),
                    )
                }
                .onFailure {
                    _uiState.update { state -> state.copy(statusMessage = "Impossible de creer le lien live.") }
                }
        }
    }

    /**
     * The UI reports whether an SMS app could be opened, and the status text is chosen from that.
     */
    fun onLiveSmsOpened(opened: Boolean) {
        _uiState.update {
            it.copy(
                statusMessage = if (opened) {
                    "SMS pret a envoyer. Le lien reste prive aux personnes qui le recoivent."
                } else {
                    "Lien live cree, mais aucune application SMS n'a pu etre ouverte."
                },
            )
        }
    }

    fun markLiveLinkCopied() {
        _uiState.update { it.copy(statusMessage = "Lien copie.") }
    }

    /**
     * The status message is written only after revoke returns.
     */
    fun stopLiveSharing() {
        viewModelScope.launch {
            LiveRepository.revoke()
            _uiState.update { it.copy(statusMessage = "Partage en direct arrete.") }
        }
    }

    /**
     * Same as stopLiveSharing but ends the session through finish, and the status message is
     * written only after that call returns.
     */
    fun finishLiveSharing() {
        viewModelScope.launch {
            LiveRepository.finish()
            _uiState.update { it.copy(statusMessage = "Partage live termine.") }
        }
    }

    private suspend fun sendCurrentLivePosition() {
        val snapshot = TrackingSessionStore.snapshot.value
        // Without a GPS fix, fall back to the displayed location; nothing is sent if neither exists.
        val location = snapshot.lastLocation ?: snapshot.displayLocation ?: return
        // A failed send is swallowed so link creation still proceeds to the SMS event; routeStatus
        // is passed as null.
        runCatching {
            LiveRepository.sendPosition(
                location = location,
                distanceTravelledMeters = snapshot.distanceMeters,
                routeStatus = null,
            )
        }
    }

    /**
     * Gate for opening the incident dialog. A missing location is checked before sign-in, so with
     * neither present the GPS message wins. A false return comes with an explanatory
     * incidentMessage.
     */
    fun requestIncidentDialog(location: TrackingLocation?): Boolean {
        if (location == null) {
            _uiState.update { it.copy(incidentMessage = "Position GPS en attente.") }
            return false
        }
        if (AuthSessionStore.session.value == null) {
            _uiState.update { it.copy(incidentMessage = "Connectez-vous dans Mon espace avant de signaler.") }
            return false
        }
        return true
    }

    fun submitIncident(
        routeId: String,
        type: TrailIncidentType,
        location: TrackingLocation,
        distanceTravelledMeters: Double,
        description: String?,
        photoUri: Uri?,
    ) {
        // report returns a Result directly, so no runCatching is needed here.
        viewModelScope.launch {
            IncidentRepository.report(
                context = appContext,
                routeId = routeId,
                typeSlug = type.slug,
                location = location,
                distanceTravelledMeters = distanceTravelledMeters,
                description = description,
                photoUri = photoUri,
            ).onSuccess { incident ->
                _uiState.update {
                    it.copy(
                        incidentMessage = when {
                            incident == null -> "Signalement en attente de moderation."
                            incident.status != "PENDING" -> "Signalement envoye."
                            else -> "Signalement en attente de moderation."
                        },
                    )
                }
                // The report is counted in the tracking session on both success and failure, so a
                // queued offline report is counted too.
                TrackingSessionStore.recordIncidentReport()
                // Only a successful report triggers a refetch of the route's incidents.
                refreshRouteIncidents(routeId)
            }.onFailure {
                TrackingSessionStore.recordIncidentReport()
                _uiState.update { state ->
                    state.copy(incidentMessage = "Hors reseau : signalement en attente d'envoi.")
                }
            }
        }
    }

    /**
     * On success the returned incident replaces its match by id; a null result leaves the list as
     * it is, but the thank-you message is still shown.
     */
    fun confirmIncident(incident: TrailIncident) {
        viewModelScope.launch {
            runCatching { IncidentRepository.confirm(incident.id) }
                .onSuccess { updated ->
                    _uiState.update { state ->
                        state.copy(
                            incidents = updatedIncidentList(state.incidents, updated),
                            incidentMessage = "Merci, confirmation enregistree.",
                        )
                    }
                }
                .onFailure {
                    _uiState.update { state ->
                        state.copy(incidentMessage = "Impossible de confirmer maintenant.")
                    }
                }
        }
    }

    /**
     * Same flow as confirmIncident, using the resolved endpoint and its own messages.
     */
    fun resolveIncident(incident: TrailIncident) {
        viewModelScope.launch {
            runCatching { IncidentRepository.resolved(incident.id) }
                .onSuccess { updated ->
                    _uiState.update { state ->
                        state.copy(
                            incidents = updatedIncidentList(state.incidents, updated),
                            incidentMessage = "Merci, avis resolu enregistre.",
                        )
                    }
                }
                .onFailure {
                    _uiState.update { state ->
                        state.copy(incidentMessage = "Impossible d enregistrer l avis resolu.")
                    }
                }
        }
    }

    /**
     * The message cases are checked in order, so sync status wins over created. For example,
     * created=true with LOCAL_PENDING shows the local-only text. A thrown error shows the same
     * text as SYNC_ERROR but leaves completion unchanged.
     */
    fun completeRoute(route: Route, session: TrackingSessionSnapshot) {
        viewModelScope.launch {
            runCatching { CompletionRepository.completeRoute(appContext, route, session) }
                .onSuccess { result ->
                    _uiState.update { state ->
                        state.copy(
                            completion = result,
                            completionMessage = when {
                                result.syncStatus == CompletionSyncStatus.LOCAL_PENDING ->
                                    "Sortie enregistree sur ce telephone. Connectez-vous pour la synchroniser."
                                result.syncStatus == CompletionSyncStatus.SYNC_ERROR ->
                                    "Sortie gardee localement. Synchronisation en attente."
                                result.created || result.duplicate -> "Parcours ajoute a vos realisations."
                                else -> "Realisation deja enregistree."
                            },
                        )
                    }
                }
                .onFailure {
                    _uiState.update { state ->
                        state.copy(completionMessage = "Sortie gardee localement. Synchronisation en attente.")
                    }
                }
        }
    }

    /**
     * An exception thrown by the foreground-service start is caught and stored as an issue; silent
     * failures are left to the watchdog in startRoute.
     */
    private fun startTracking(route: Route) {
        runCatching {
            ContextCompat.startForegroundService(
                appContext,
                LocationTrackingService.startIntent(appContext, route.id, route.title),
            )
        }.onFailure {
            TrackingSessionStore.updateIssue("Demarrage GPS bloque par Android.")
        }
    }

    /**
     * Prunes selections whose contact no longer exists. For example, selected {a, b} with stored
     * contacts [a] leaves {a}.
     */
    private fun reloadTrustedContacts() {
        val contacts = TrustedContactStore.load(appContext)
        _uiState.update { state ->
            state.copy(
                trustedContacts = contacts,
                selectedContactIds = state.selectedContactIds.filter { id ->
                    contacts.any { it.id == id }
                }.toSet(),
            )
        }
    }

    /**
     * A failed fetch keeps the current incident list.
     */
    private suspend fun refreshRouteIncidents(routeId: String) {
        runCatching { IncidentRepository.routeIncidents(routeId) }
            .onSuccess { incidents ->
                _uiState.update { state -> state.copy(incidents = incidents) }
            }
    }

    /**
     * Replaces the entry whose id matches; if no id matches, the list comes back with the same
     * contents.
     */
    private fun updatedIncidentList(current: List<TrailIncident>, updated: TrailIncident?): List<TrailIncident> {
        if (updated == null) return current
        return current.map { incident -> if (incident.id == updated.id) updated else incident }
    }
}
