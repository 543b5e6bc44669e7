package com.lanmevel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanmevel.app.data.repository.RouteRepositoryProvider
import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.ui.components.CheminChipTone
import com.lanmevel.app.ui.components.CheminEmptyState
import com.lanmevel.app.ui.components.CheminErrorState
import com.lanmevel.app.ui.components.CheminLoadingState
import com.lanmevel.app.ui.components.CheminScreenTitle
import com.lanmevel.app.ui.components.CheminSpacing
import com.lanmevel.app.ui.components.CheminStatusChip
import com.lanmevel.app.ui.components.SecondaryCheminButton
import com.lanmevel.app.ui.routes.DistanceFilter
import com.lanmevel.app.ui.routes.RoutesUiState
import com.lanmevel.app.ui.routes.RoutesViewModel
import com.lanmevel.app.ui.routes.SortOption
import com.lanmevel.app.ui.routes.SourceFilter
import com.lanmevel.app.ui.theme.CheminGreen
import com.lanmevel.app.ui.theme.CheminMuted
import com.lanmevel.app.ui.theme.CheminSurface

@Composable
fun RoutesScreen(
    navigateToRouteDetail: (String) -> Unit,
    flaggedOnly: Boolean = false,
) {
    val context = LocalContext.current
    val viewModel: RoutesViewModel = viewModel(
        key = "routes-$flaggedOnly",
        factory = RoutesViewModel.Factory(
            RouteRepositoryProvider.production,
            context,
            initialSource = if (flaggedOnly) SourceFilter.Favorites else SourceFilter.All,
        ),
    )
    val uiState by viewModel.uiState.collectAsState()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(CheminSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(CheminSpacing.l),
    ) {
        item {
            CheminScreenTitle(
                title = if (flaggedOnly) "FAVORIS" else "PARCOURS",
                subtitle = if (flaggedOnly) "Vos parcours favoris." else "Catalogue des parcours Chemin Libre et OpenData.",
            )
        }
        when (val state = uiState) {
            RoutesUiState.Loading -> item { CheminLoadingState("Chargement des parcours...") }
            RoutesUiState.Empty -> item {
                CheminEmptyState("Aucun parcours", "Le catalogue est vide pour le moment.")
            }
            is RoutesUiState.Error -> item {
                CheminErrorState("Parcours indisponibles", state.message, onRetry = viewModel::loadRoutes)
            }
            is RoutesUiState.Success -> {
                item {
                    OutlinedTextField(
                        value = state.filters.search,
                        onValueChange = viewModel::updateSearch,
                        label = { Text("Rechercher un parcours") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                item {
                    FilterChips(state.availableActivities, state.filters.activity, { it.label }, viewModel::selectActivity)
                }
                item { FilterChips(DistanceFilter.entries, state.filters.distance, { it.label }, viewModel::selectDistance) }
                item { FilterChips(SourceFilter.entries, state.filters.source, { it.label }, viewModel::selectSource) }
                item { FilterChips(SortOption.entries, state.filters.sort, { it.label }, viewModel::selectSort) }
                item {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CheminSpacing.item)) {
                        Text(
                            "${state.resultCount} parcours sur ${state.totalCount}",
                            color = CheminMuted,
                            fontSize = 13.sp,
                            modifier = Modifier.weight(1f),
                        )
                        if (state.hasActiveFilters) {
                            SecondaryCheminButton("REINITIALISER", viewModel::resetFilters, modifier = Modifier.weight(1f))
                        }
                    }
                }
                if (state.visibleRoutes.isEmpty()) {
                    item {
                        CheminEmptyState(
                            title = "Aucun resultat",
                            description = "Aucun parcours ne correspond a ces filtres.",
                            actionLabel = "REINITIALISER LES FILTRES",
                            onAction = viewModel::resetFilters,
                        )
                    }
                }
                items(state.visibleRoutes, key = { it.id }) { route ->
                    RouteCatalogCard(
                        route = route,
                        isFavorite = route.id in state.favoriteRouteIds,
                        isOffline = route.id in state.offlineRouteIds,
                        onOpen = { navigateToRouteDetail(route.id) },
                        onToggleFavorite = { viewModel.toggleFavorite(route.id) },
                    )
                }
            }
        }
    }
}

@Composable
private fun <T> FilterChips(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(CheminSpacing.s)) {
        options.forEach { option ->
            FilterChip(
                selected = option == selected,
                onClick = { onSelect(option) },
                label = { Text(label(option)) },
            )
        }
    }
}

@Composable
private fun RouteCatalogCard(
    route: Route,
    isFavorite: Boolean,
    isOffline: Boolean,
    onOpen: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    Card(
        onClick = onOpen,
        colors = CardDefaults.cardColors(containerColor = CheminSurface),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(CheminSpacing.card),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(CheminSpacing.xs),
            ) {
                Text(route.title, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Text(
                    listOfNotNull(
                        route.distanceKm?.let { "${formatDistanceKm(it)} km" },
                        route.difficulty,
                        route.activities.joinToLabel().ifBlank { null },
                        route.location.city,
                    ).joinToString(" - "),
                    color = CheminMuted,
                    fontSize = 13.sp,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(CheminSpacing.s)) {
                    CheminStatusChip(route.origin.toBadgeLabel(route.source), tone = if (route.origin.isOpenData()) CheminChipTone.Warning else CheminChipTone.Success)
                    CheminStatusChip(route.verificationStatus.toValidationLevel(route.origin).toLabel())
                    if (isOffline) CheminStatusChip("Hors ligne", tone = CheminChipTone.Offline)
                }
            }
            IconButton(onClick = onToggleFavorite) {
                Icon(
                    if (isFavorite) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = if (isFavorite) "Retirer des favoris" else "Ajouter aux favoris",
                    tint = CheminGreen,
                )
            }
        }
    }
}
