package com.lanmevel.app.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.PaddingValues
import com.lanmevel.app.data.exploration.ExploreRepository
import com.lanmevel.app.data.remote.ExploreItemDto
import com.lanmevel.app.data.remote.ExploreResponseDto
import com.lanmevel.app.domain.model.NavigationActivity
import com.lanmevel.app.ui.components.CheminChipTone
import com.lanmevel.app.ui.components.CheminEmptyState
import com.lanmevel.app.ui.components.CheminErrorState
import com.lanmevel.app.ui.components.CheminLoadingState
import com.lanmevel.app.ui.components.CheminScreenTitle
import com.lanmevel.app.ui.components.CheminSpacing
import com.lanmevel.app.ui.components.CheminStatusChip
import com.lanmevel.app.ui.components.CheminSurfaceCard
import com.lanmevel.app.ui.components.CheminTypography
import com.lanmevel.app.ui.components.PrimaryCheminButton
import com.lanmevel.app.ui.components.SecondaryCheminButton
import com.lanmevel.app.ui.theme.CheminGreen
import com.lanmevel.app.ui.theme.CheminMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal val explorationActivities = listOf(
    "all" to "Tout", "vtt" to "VTT", "gravel" to "Gravel", "bike" to "Velo",
    "walk" to "Marche", "running" to "Course", "trail" to "Trail",
)
private val explorationFilters = listOf(
    "all" to "Tout", "routes" to "Parcours", "missions" to "Missions", "incidents" to "Incidents", "new" to "Nouveau pour moi",
)

@Composable
fun ExplorationScreen(
    onRoutes: () -> Unit,
    onRouteDetail: (String) -> Unit,
    onRouteFollow: (String) -> Unit,
    onOpenPlanner: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val radiusKm = remember { mutableIntStateOf(10) }
    val activity = remember { mutableStateOf("all") }
    val filter = remember { mutableStateOf("all") }
    val zone = remember {
        mutableStateOf(
            currentGeoPoint(context)?.let { ExplorationZone(it.latitude, it.longitude, "Autour de ma position", false) }
                ?: ExplorationZone(0.0, 0.0, "Position inconnue", true)
        )
    }
    val loading = remember { mutableStateOf(true) }
    val message = remember { mutableStateOf("") }
    val serviceUnavailable = remember { mutableStateOf(false) }
    val payload = remember { mutableStateOf<ExploreResponseDto?>(null) }
    val filtersOpen = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<ExploreItemDto?>(null) }
    val routeMessage = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(radiusKm.intValue, activity.value) {
        loadExploration(this, loading, message, serviceUnavailable, context, zone, radiusKm, payload, activity)
    }
    val displayedItems = payload.value?.items.orEmpty().filter { it.matches(filter.value) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().navigationBarsPadding(),
        contentPadding = PaddingValues(CheminSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(CheminSpacing.l),
    ) {
        item {
            CheminScreenTitle(
                title = "AUTOUR DE MOI",
                subtitle = if (zone.value.approximate) "Position non disponible : zone approximative." else zone.value.label,
            )
        }
        item { with(ExplorationControlsItem(radiusKm, activity, filter, filtersOpen)) { Content() } }
        routeMessage.value?.let { text -> item { Text(text, color = CheminGreen, fontSize = CheminTypography.body) } }
        item {
            with(
                ExplorationSuggestionsItem(
                    displayedItems, scope, context, onRoutes, message, radiusKm, loading,
                    serviceUnavailable, zone, payload, filtersOpen, selected, activity,
                )
            ) { Content() }
        }
    }

    if (filtersOpen.value) {
        AlertDialog(
            onDismissRequest = { filtersOpen.value = false },
            confirmButton = { PrimaryCheminButton(text = "FERMER", onClick = { filtersOpen.value = false }) },
            title = { Text("Filtres", color = CheminGreen, fontWeight = FontWeight.Bold) },
            text = {
                ExplorationChoiceRow(explorationFilters, filter.value) {
                    filter.value = it
                    filtersOpen.value = false
                }
            },
        )
    }

    selected.value?.let { item ->
        val routeId = item.routeId()
        val location = item.location?.takeIf { it.lat != null && it.lng != null }
        AlertDialog(
            onDismissRequest = { selected.value = null },
            confirmButton = {
                Column(verticalArrangement = Arrangement.spacedBy(CheminSpacing.item)) {
                    if (routeId != null) {
                        PrimaryCheminButton(text = "VOIR LE PARCOURS", onClick = { selected.value = null; onRouteDetail(routeId) })
                        SecondaryCheminButton(text = "SUIVRE", onClick = { selected.value = null; onRouteFollow(routeId) })
                    }
                    if (location != null) {
                        SecondaryCheminButton(
                            text = "ITINERAIRE JUSQU'ICI",
                            onClick = {
                                scope.launch {
                                    calculateExplorationRoute(location, item, routeMessage, zone, activity, context, onOpenPlanner, selected)
                                }
                            },
                        )
                    }
                    SecondaryCheminButton(text = "FERMER", onClick = { selected.value = null })
                }
            },
            title = { Text(item.title ?: item.label ?: "Point", color = CheminGreen, fontWeight = FontWeight.Bold) },
            text = { Text(listOfNotNull(item.summary, item.distanceLabel).joinToString("\n"), color = CheminMuted) },
        )
    }
}

@Composable
internal fun ExplorationChoiceRow(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(CheminSpacing.s),
    ) {
        options.forEach { (value, label) -> EventChip(label, value == selected) { onSelect(value) } }
    }
}

@Composable
internal fun ExplorationControls(
    radiusKm: Int,
    activity: String,
    filter: String,
    onRadiusChange: (Int) -> Unit,
    onActivityChange: (String) -> Unit,
    onFiltersClick: () -> Unit,
) {
    CheminSurfaceCard {
        Text("Rayon", color = CheminMuted, fontSize = CheminTypography.caption)
        ExplorationChoiceRow(listOf(5, 10, 20, 50).map { "$it" to "$it km" }, "$radiusKm") { onRadiusChange(it.toInt()) }
        Text("Activite", color = CheminMuted, fontSize = CheminTypography.caption)
        ExplorationChoiceRow(explorationActivities, activity, onActivityChange)
        SecondaryCheminButton(
            text = "FILTRES : " + (explorationFilters.firstOrNull { it.first == filter }?.second ?: filter).uppercase(),
            onClick = onFiltersClick,
        )
    }
}

@Composable
internal fun ExplorationSuggestions(
    items: List<ExploreItemDto>,
    message: String,
    radiusKm: Int,
    isLoading: Boolean,
    serviceUnavailable: Boolean,
    onRetry: () -> Unit,
    onIncreaseRadius: () -> Unit,
    onViewFilters: () -> Unit,
    onItemClick: (ExploreItemDto) -> Unit,
    onOpenRoutes: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(CheminSpacing.item)) {
        when {
            isLoading -> CheminLoadingState("Recherche autour de vous...")
            serviceUnavailable -> CheminErrorState("SERVICE INDISPONIBLE", message, onRetry)
            items.isEmpty() -> {
                CheminEmptyState(
                    title = "Rien a moins de $radiusKm km",
                    description = message.ifBlank { "Elargissez le rayon ou changez les filtres." },
                    actionLabel = if (radiusKm < 20) "ELARGIR A 20 KM" else null,
                    onAction = onIncreaseRadius,
                )
                SecondaryCheminButton(text = "VOIR LES FILTRES", onClick = onViewFilters)
            }
            else -> {
                if (message.isNotBlank()) Text(message, color = CheminMuted, fontSize = CheminTypography.body)
                items.forEach { item -> ExplorationItemCard(item) { onItemClick(item) } }
            }
        }
        SecondaryCheminButton(text = "TOUS LES PARCOURS", onClick = onOpenRoutes)
    }
}

@Composable
private fun ExplorationItemCard(item: ExploreItemDto, onClick: () -> Unit) {
    val (kind, tone) = when (item.kind) {
        "mission" -> "MISSION" to CheminChipTone.Info
        "incident" -> "INCIDENT" to CheminChipTone.Warning
        else -> "PARCOURS" to CheminChipTone.Success
    }
    CheminSurfaceCard(modifier = Modifier.clickable(onClick = onClick)) {
        Row(horizontalArrangement = Arrangement.spacedBy(CheminSpacing.s)) {
            CheminStatusChip(kind, tone = tone)
            item.distanceLabel?.let { CheminStatusChip(it) }
            if (item.personal?.newForMe == true) CheminStatusChip("NOUVEAU", tone = CheminChipTone.Success)
        }
        Text(
            item.title ?: item.label.orEmpty(),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = CheminTypography.cardTitle,
            fontWeight = FontWeight.Black,
        )
        item.summary?.let { Text(it, color = CheminMuted, fontSize = CheminTypography.body) }
        item.recommendationReasons?.takeIf { it.isNotEmpty() }?.let {
            Text(it.joinToString(" - "), color = CheminMuted, fontSize = CheminTypography.caption)
        }
    }
}

internal fun loadExploration(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    message: MutableState<String>,
    serviceUnavailable: MutableState<Boolean>,
    context: Context,
    zone: MutableState<ExplorationZone>,
    radiusKm: MutableIntState,
    payload: MutableState<ExploreResponseDto?>,
    activity: MutableState<String>,
) {
    scope.launch {
        loading.value = true
        val current = zone.value
        // Without a known position the server picks the zone; its centre then becomes the zone.
        val result = ExploreRepository.explore(
            context,
            current.latitude.takeUnless { current.approximate },
            current.longitude.takeUnless { current.approximate },
            radiusKm.intValue,
            activity.value.takeUnless { it == "all" },
            null,
        )
        payload.value = result.payload
        serviceUnavailable.value = result.offline && result.payload.items.isNullOrEmpty()
        message.value = result.message ?: result.payload.summary?.title.orEmpty()
        val center = result.payload.center
        if (current.approximate && center?.lat != null && center.lng != null) {
            zone.value = ExplorationZone(center.lat, center.lng, "Zone approximative", true)
        }
        loading.value = false
    }
}

internal fun String.toNavigationActivity(): NavigationActivity = when (this) {
    "gravel" -> NavigationActivity.Gravel
    "bike" -> NavigationActivity.LeisureBike
    "walk" -> NavigationActivity.Hiking
    "running" -> NavigationActivity.Running
    "trail" -> NavigationActivity.Trail
    else -> NavigationActivity.MountainBike
}

private fun ExploreItemDto.routeId(): String? = (route?.id ?: mission?.routeId ?: incident?.routeId)?.toString()

private fun ExploreItemDto.matches(filter: String): Boolean = when (filter) {
    "routes" -> kind == "route"
    "missions" -> kind == "mission"
    "incidents" -> kind == "incident"
    "new" -> personal?.newForMe == true
    else -> true
}
