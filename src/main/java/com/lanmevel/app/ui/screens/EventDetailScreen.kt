/*
 * Shows one event in full and, for its organizer, the edit and cancel controls. EventsViewModel
 * loads the event by id and publishes it in uiState as selectedEvent; the screen reads it with the
 * auth session to decide whether the signed-in user organizes it. Edits live in a local
 * EventFormState that EventForm changes through onChange and that is dropped whenever a new event
 * value arrives. EventDetailContent renders the facts and the participation, route and link
 * buttons, sending participation changes back to the same view model.
 */
package com.lanmevel.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanmevel.app.data.auth.AuthSessionStore
import com.lanmevel.app.domain.model.Event
import com.lanmevel.app.domain.model.EventParticipationStatus
import com.lanmevel.app.domain.model.EventPriceType
import com.lanmevel.app.domain.model.EventRegistrationType
import com.lanmevel.app.domain.model.EventStatus
import com.lanmevel.app.ui.components.CheminChipTone
import com.lanmevel.app.ui.components.CheminErrorState
import com.lanmevel.app.ui.components.CheminFactRow
import com.lanmevel.app.ui.components.CheminLoadingState
import com.lanmevel.app.ui.components.CheminScreenTitle
import com.lanmevel.app.ui.components.CheminSpacing
import com.lanmevel.app.ui.components.CheminStatusChip
import com.lanmevel.app.ui.components.CheminSurfaceCard
import com.lanmevel.app.ui.components.CheminTypography
import com.lanmevel.app.ui.components.DangerCheminButton
import com.lanmevel.app.ui.components.PrimaryCheminButton
import com.lanmevel.app.ui.components.SecondaryCheminButton
import com.lanmevel.app.ui.events.EventFormState
import com.lanmevel.app.ui.events.EventsUiState
import com.lanmevel.app.ui.events.EventsViewModel
import com.lanmevel.app.ui.theme.CheminDark
import com.lanmevel.app.ui.theme.CheminMuted
import java.util.Locale

@Composable
fun EventDetailScreen(
    eventId: String,
    onBack: () -> Unit,
    onRouteClick: (String) -> Unit,
) {
    val context = LocalContext.current
    val viewModel: EventsViewModel = viewModel(factory = EventsViewModel.Factory(context))
    val state by viewModel.uiState.collectAsState()
    // The session is used only to match the signed-in user against the event's organizer.
    val session by AuthSessionStore.session.collectAsState()
    // Keyed on eventId, so opening another event discards a form in progress.
    var editForm by remember(eventId) { mutableStateOf<EventFormState?>(null) }
    val event = state.selectedEvent

    // Loads once per eventId; the retry below calls the same method.
    LaunchedEffect(eventId) { viewModel.loadDetail(eventId) }
    // A newly published event (after an update, a cancel or a participation) closes the edit form.
    LaunchedEffect(event) { editForm = null }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CheminDark)
            .verticalScroll(rememberScrollState())
            .padding(CheminSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SecondaryCheminButton(text = "RETOUR", onClick = onBack)
        // A loaded event wins over an error; the error state appears only when there is no event,
        // and loading is shown otherwise.
        when {
            event != null -> {
                // False when there is no session, no user or no organizer id, since a null result
                // fails the == true test.
                val isOrganizer = session?.user?.id?.let { it == event.organizer.id?.toLong() } == true
                EventDetailContent(event, state, viewModel, onRouteClick, context)
                // A cancelled event shows no edit or cancel controls, even to its organizer.
                if (isOrganizer && event.status != EventStatus.Cancelled) {
                    val form = editForm
                    if (form == null) {
                        // Opening the form pre-fills it from the event shown.
                        SecondaryCheminButton(text = "MODIFIER", onClick = { editForm = EventFormState.from(event) })
                        // Disabled while a cancel request runs, so repeated taps do not send more
                        // requests.
                        DangerCheminButton(
                            text = if (state.cancelLoading) "ANNULATION..." else "ANNULER L'EVENEMENT",
                            onClick = { viewModel.cancel(event.id) },
                            enabled = !state.cancelLoading,
                        )
                    } else {
                        // No user coordinates are passed, so the form's own-position button is
                        // hidden when editing; onSubmit sends the form as last composed, which
                        // includes every change stored through onChange.
                        EventForm(
                            form = form,
                            onChange = { editForm = it },
                            submitLabel = "ENREGISTRER",
                            loading = state.updateLoading,
                            message = state.updateMessage,
                            onSubmit = { viewModel.update(event.id, form) },
                        )
                        SecondaryCheminButton(text = "FERMER", onClick = { editForm = null })
                    }
                }
            }
            // Retry repeats the same load used on entry.
            state.detailError != null -> CheminErrorState(
                title = "EVENEMENT INDISPONIBLE",
                message = state.detailError.orEmpty(),
                onRetry = { viewModel.loadDetail(eventId) },
            )
            else -> CheminLoadingState("Chargement de l'evenement...")
        }
    }
}

/**
 * Read-only part of the detail screen, shown to everyone; each action goes to the view model, to
 * onRouteClick or to the browser.
 */
@Composable
private fun EventDetailContent(
    event: Event,
    state: EventsUiState,
    viewModel: EventsViewModel,
    onRouteClick: (String) -> Unit,
    context: Context,
) {
    // A null date or city is skipped, so the subtitle never has a dangling separator.
    CheminScreenTitle(event.title, listOfNotNull(formatEventDate(event.startDateTime), event.city).joinToString(" · "))
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        CheminStatusChip(event.activityType.label())
        CheminStatusChip(event.eventType.label())
        // Published events show no status chip; cancelled ones get the danger tone and every other
        // status the warning tone.
        if (event.status != EventStatus.Published) {
            CheminStatusChip(
                event.status.label(),
                tone = if (event.status == EventStatus.Cancelled) CheminChipTone.Danger else CheminChipTone.Warning,
            )
        }
        if (event.organizer.verified) CheminStatusChip("Organisateur verifie", tone = CheminChipTone.Success)
    }
    state.actionMessage?.let { CheminStatusChip(it, tone = CheminChipTone.Info) }
    CheminSurfaceCard {
        CheminFactRow("Debut", formatEventDate(event.startDateTime))
        CheminFactRow("Fin", formatEventDate(event.endDateTime))
        CheminFactRow("Rendez-vous", event.meetingPointName)
        CheminFactRow("Lieu", listOfNotNull(event.city, event.department).joinToString(", "))
        CheminFactRow("Distance", event.distanceKm?.let(::formatEventKm))
        CheminFactRow("Denivele", event.elevationGainMeters?.let { "$it m D+" })
        // Known difficulty keys show their French label; an unknown key is shown as received.
        CheminFactRow("Difficulte", DIFFICULTIES[event.difficulty] ?: event.difficulty)
        // Free events read "Gratuit"; otherwise the price uses two decimals with a French comma
        // and EUR when no currency is given, e.g. 12.5 gives "12,50 EUR", and a paid event with no
        // price reads "Payant".
        CheminFactRow(
            "Tarif",
            if (event.priceType == EventPriceType.Free) "Gratuit"
            else event.price?.let { String.format(Locale.FRANCE, "%.2f %s", it, event.currency ?: "EUR") } ?: "Payant",
        )
        CheminFactRow("Inscription", event.registrationType.label())
        CheminFactRow("Organisateur", event.organizer.name)
        CheminFactRow("Participants", "${event.participation.going} y vont · ${event.participation.interested} interesses")
        CheminFactRow("Distance de toi", event.distanceFromUserKm?.let(::formatEventKm))
    }
    event.description?.let { Text(it, color = MaterialTheme.colorScheme.onSurface, fontSize = CheminTypography.body) }
    // Participation buttons exist only for published events and are all disabled while any
    // participation request runs; the third sends Cancelled to withdraw.
    if (event.status == EventStatus.Published) {
        val busy = state.participationLoading
        PrimaryCheminButton(
            text = "J'Y VAIS",
            onClick = { viewModel.participate(event.id, EventParticipationStatus.Going) },
            enabled = !busy,
        )
        SecondaryCheminButton(
            text = "CA M'INTERESSE",
            onClick = { viewModel.participate(event.id, EventParticipationStatus.Interested) },
            enabled = !busy,
        )
        SecondaryCheminButton(
            text = "NE PLUS PARTICIPER",
            onClick = { viewModel.participate(event.id, EventParticipationStatus.Cancelled) },
            enabled = !busy,
        )
    }
    // The button needs a route id; the route title is appended only when the route object carries
    // one.
    event.routeId?.let { routeId ->
        SecondaryCheminButton(
            text = "VOIR LE PARCOURS" + (event.route?.title?.let { " : $it" } ?: ""),
            onClick = { onRouteClick(routeId) },
        )
    }
    // The registration button appears only for external registration and only when a registration
    // URL is present.
    if (event.registrationType == EventRegistrationType.External) {
        event.registrationUrl?.let { url -> PrimaryCheminButton(text = "S'INSCRIRE", onClick = { openInBrowser(context, url) }) }
    }
    event.url?.let { url -> SecondaryCheminButton(text = "VOIR SUR LE SITE", onClick = { openInBrowser(context, url) }) }
    Text("Evenement n°${event.id}", color = CheminMuted, fontSize = CheminTypography.caption)
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that may not be an activity;
 * runCatching drops any failure, such as no app able to open the URL, so the tap then does
 * nothing.
 */
private fun openInBrowser(context: Context, url: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
