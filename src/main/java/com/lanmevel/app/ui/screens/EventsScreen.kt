package com.lanmevel.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanmevel.app.domain.model.EventActivity
import com.lanmevel.app.domain.model.EventPriceType
import com.lanmevel.app.domain.model.EventType
import com.lanmevel.app.ui.components.CheminChipTone
import com.lanmevel.app.ui.components.CheminEmptyState
import com.lanmevel.app.ui.components.CheminErrorState
import com.lanmevel.app.ui.components.CheminLoadingState
import com.lanmevel.app.ui.components.CheminScreenTitle
import com.lanmevel.app.ui.components.CheminSectionTitle
import com.lanmevel.app.ui.components.CheminSpacing
import com.lanmevel.app.ui.components.CheminStatusChip
import com.lanmevel.app.ui.components.CheminSurfaceCard
import com.lanmevel.app.ui.components.CheminTypography
import com.lanmevel.app.ui.components.PrimaryCheminButton
import com.lanmevel.app.ui.components.RoutePreviewMap
import com.lanmevel.app.ui.components.SecondaryCheminButton
import com.lanmevel.app.ui.components.TrailMapPoint
import com.lanmevel.app.ui.components.TrailMapViewport
import com.lanmevel.app.ui.events.EventFormState
import com.lanmevel.app.ui.events.EventsUiState
import com.lanmevel.app.ui.events.EventsViewModel
import com.lanmevel.app.ui.theme.CheminDark
import com.lanmevel.app.ui.theme.CheminGreen
import com.lanmevel.app.ui.theme.CheminMuted

@Composable
fun EventsScreen(
    onEventClick: (String) -> Unit,
    onRouteClick: (String) -> Unit,
) {
    val context = LocalContext.current
    val viewModel: EventsViewModel = viewModel(factory = EventsViewModel.Factory(context))
    val state by viewModel.uiState.collectAsState()
    var tab by rememberSaveable { mutableStateOf(EventsTab.List) }
    var form by remember { mutableStateOf(EventFormState()) }

    LaunchedEffect(tab) {
        when (tab) {
            EventsTab.Map -> if (state.mapPoints.isEmpty()) viewModel.loadMap(null)
            EventsTab.Mine -> viewModel.loadMyEvents()
            else -> Unit
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(CheminDark).padding(CheminSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        CheminScreenTitle("EVENEMENTS", "Sorties VTT, randonnees et rendez-vous proches")
        EventChoiceRow(EventsTab.entries, tab, { it.label }) { tab = it }
        state.actionMessage?.let { CheminStatusChip(it, tone = CheminChipTone.Info) }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when (tab) {
                EventsTab.List -> eventListItems(state, viewModel, onEventClick, onRouteClick)
                EventsTab.Map -> item { EventMapTab(state, viewModel, onEventClick) }
                EventsTab.Mine -> when {
                    state.myEventsLoading -> item { CheminLoadingState("Chargement de tes evenements...") }
                    state.myEventsError != null -> item { CheminEmptyState("MES EVENEMENTS", state.myEventsError.orEmpty()) }
                    state.myEvents.isEmpty() -> item {
                        CheminEmptyState("Aucun evenement a venir", "Participe ou cree un evenement pour le retrouver ici.")
                    }
                    else -> items(state.myEvents, key = { it.id }) { event ->
                        EventCard(event, { onEventClick(event.id) }, onRouteClick)
                    }
                }
                EventsTab.Create -> item {
                    EventForm(
                        form = form,
                        onChange = { form = it },
                        submitLabel = "ENVOYER POUR VALIDATION",
                        loading = state.createLoading,
                        message = state.createMessage,
                        userLatitude = state.userLatitude,
                        userLongitude = state.userLongitude,
                        onSubmit = { viewModel.create(form) },
                    )
                }
                EventsTab.Prefs -> item { EventPreferencesTab(state, viewModel) }
            }
        }
    }
}

private fun LazyListScope.eventListItems(
    state: EventsUiState,
    viewModel: EventsViewModel,
    onEventClick: (String) -> Unit,
    onRouteClick: (String) -> Unit,
) {
    item {
        Column(verticalArrangement = Arrangement.spacedBy(CheminSpacing.s)) {
            EventChoiceRow(listOf(null) + EventActivity.entries, state.filters.activity, { it?.label() ?: "Toutes" }, viewModel::selectActivity)
            EventChoiceRow(listOf(null) + EventType.entries, state.filters.eventType, { it?.label() ?: "Tous types" }, viewModel::selectType)
            EventChoiceRow(listOf(null) + EventPriceType.entries, state.filters.priceType, { it?.label() ?: "Tous tarifs" }, viewModel::selectPrice)
            if (state.usingLocation) {
                EventChoiceRow(listOf(10, 25, 50, 100), state.radiusKm, { "$it km" }, viewModel::selectRadius)
            }
            Text(
                text = if (state.usingLocation) "Evenements a moins de ${state.radiusKm} km" else "Tous les evenements a venir",
                color = CheminMuted,
                fontSize = CheminTypography.body,
            )
        }
    }
    when {
        state.loading -> item { CheminLoadingState("Chargement des evenements...") }
        state.error != null && state.events.isEmpty() -> item {
            CheminErrorState("EVENEMENTS INDISPONIBLES", state.error, onRetry = viewModel::refresh)
        }
        state.events.isEmpty() -> item { CheminEmptyState("Aucun evenement", "Aucun evenement ne correspond a ces filtres.") }
        else -> {
            items(state.events, key = { it.id }) { event -> EventCard(event, { onEventClick(event.id) }, onRouteClick) }
            if (!state.endReached) {
                item {
                    if (state.loadingNext) {
                        CheminLoadingState("Chargement...")
                    } else {
                        SecondaryCheminButton(text = "VOIR PLUS", onClick = viewModel::loadNextPage)
                    }
                }
            }
        }
    }
}

@Composable
private fun EventMapTab(state: EventsUiState, viewModel: EventsViewModel, onEventClick: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val markers = state.mapPoints.map { TrailMapPoint(it.latitude, it.longitude, it.title, it.eventId) }
        val center = state.userLatitude?.let { lat -> state.userLongitude?.let { TrailMapPoint(lat, it) } } ?: markers.firstOrNull()
        RoutePreviewMap(
            modifier = Modifier.fillMaxWidth().height(320.dp).clipToBounds(),
            routeTrack = emptyList(),
            markers = markers,
            viewport = TrailMapViewport(center = center, zoom = 9.0, fitBounds = false),
            onViewportIdle = viewModel::loadMap,
            onMarkerClick = { point -> viewModel.selectMapPoint(state.mapPoints.firstOrNull { it.eventId == point.id }) },
        )
        when {
            state.mapLoading -> Text("Chargement de la carte...", color = CheminMuted, fontSize = CheminTypography.body)
            state.mapError != null -> Text(state.mapError, color = CheminMuted, fontSize = CheminTypography.body)
            else -> Text("${state.mapPoints.size} evenement(s) dans cette zone", color = CheminMuted, fontSize = CheminTypography.body)
        }
        state.selectedMapPoint?.let { point ->
            CheminSurfaceCard {
                Text(point.title, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
                Text(
                    listOfNotNull(formatEventDate(point.startDateTime), point.activityType.label(), point.priceType.label()).joinToString(" · "),
                    color = CheminMuted,
                    fontSize = CheminTypography.body,
                )
                PrimaryCheminButton(text = "VOIR L'EVENEMENT", onClick = { onEventClick(point.eventId) })
            }
        }
        state.mapPoints.forEach { point ->
            Text(
                text = "${point.title} · ${formatEventDate(point.startDateTime).orEmpty()}",
                modifier = Modifier.fillMaxWidth().clickable { viewModel.selectMapPoint(point) },
                color = if (point == state.selectedMapPoint) CheminGreen else CheminMuted,
                fontSize = CheminTypography.body,
            )
        }
    }
}

@Composable
private fun EventPreferencesTab(state: EventsUiState, viewModel: EventsViewModel) {
    val prefs = state.preferences
    var enabled by remember(prefs) { mutableStateOf(prefs?.notificationsEnabled ?: true) }
    var radius by remember(prefs) { mutableIntStateOf(prefs?.radiusKm ?: state.radiusKm) }
    var activities by remember(prefs) { mutableStateOf(prefs?.activities ?: EventActivity.entries) }
    CheminSurfaceCard {
        CheminSectionTitle("Alertes evenements", "Etre prevenu des evenements proches de chez toi.")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Notifications", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface)
            Switch(checked = enabled, onCheckedChange = { enabled = it })
        }
        Text("Rayon", color = CheminMuted, fontSize = CheminTypography.body)
        EventChoiceRow(listOf(10, 25, 50, 100), radius, { "$it km" }) { radius = it }
        Text("Activites", color = CheminMuted, fontSize = CheminTypography.body)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            EventActivity.entries.forEach { activity ->
                EventChip(activity.label(), activity in activities) {
                    activities = if (activity in activities) activities - activity else activities + activity
                }
            }
        }
        PrimaryCheminButton(text = "ENREGISTRER", onClick = { viewModel.updatePreferences(enabled, radius, activities) })
    }
}
