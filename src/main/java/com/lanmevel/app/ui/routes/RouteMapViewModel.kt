/*
 * Loads the routes inside a geographic box and publishes them as a state flow for the screen,
 * starting with the France-wide box when the view model is created. Each load first cancels the
 * previous job and sets Loading. It then sets Empty, Success (the routes plus the box they came
 * from) or Error (the failure message or a fallback text). Visible-area loads wait 350 ms before
 * querying. A newer call in that window therefore cancels the older one before it reaches the
 * repository. The factory builds the view model from the repository it is given.
 */
package com.lanmevel.app.ui.routes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lanmevel.app.data.repository.RouteRepository
import com.lanmevel.app.domain.model.RouteMapBounds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Bounds couvrant la métropole France (Corse incluse). */
private val FRANCE_BOUNDS = RouteMapBounds(
    minLongitude = -5.6,
    minLatitude = 41.0,
    maxLongitude = 9.8,
    maxLatitude = 51.3
)

/**
 * Charge les itinéraires pour la Carte France.
 *
 * Bornée (bbox France par défaut, sans chargement mondial) ; un nouveau chargement annule
 * le précédent.
 */
class RouteMapViewModel(
    private val routeRepository: RouteRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow<RouteMapUiState>(RouteMapUiState.Loading)
    val uiState: StateFlow<RouteMapUiState> = _uiState.asStateFlow()

    private var loadJob: Job? = null

    init {
        loadMap()
    }

    fun loadMap(bounds: RouteMapBounds = FRANCE_BOUNDS, debounced: Boolean = false) {
        // Cancelling the previous job before starting a new one lets a newer request supersede an
        // older one that is still in flight.
        loadJob?.cancel()
        _uiState.value = RouteMapUiState.Loading
        loadJob = viewModelScope.launch {
            // The delay is a cancellable suspension. If three pans arrive 100 ms apart, the first
            // two are cancelled while waiting and only the last reaches the repository.
            if (debounced) delay(350L)
            routeRepository.getRouteMap(bounds)
                .onSuccess { routes ->
                    _uiState.value = if (routes.isEmpty()) {
                        RouteMapUiState.Empty
                    } else {
                        // The bounds are kept with the routes so the screen knows which area the
                        // result covers.
                        RouteMapUiState.Success(routes, bounds)
                    }
                }
                .onFailure { error ->
                    _uiState.value = RouteMapUiState.Error(
                        error.message ?: "Impossible de charger la carte."
                    )
                }
        }
    }

    fun loadVisibleBounds(bounds: RouteMapBounds) {
        loadMap(bounds, debounced = true)
    }

    class Factory(
        private val routeRepository: RouteRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return RouteMapViewModel(routeRepository) as T
        }
    }
}
