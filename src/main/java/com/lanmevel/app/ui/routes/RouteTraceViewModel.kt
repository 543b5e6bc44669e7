/*
 * Loads one route's details and then its GPX track, publishing Loading, Error, or Success with
 * both through a state flow. Loading starts on creation, and calling loadTrace again reloads. The
 * route comes from the offline store when a copy exists, otherwise from the route repository. The
 * track is requested only once a route is found. The factory keeps the application context and
 * builds a GPX repository that shares the same route repository.
 */
package com.lanmevel.app.ui.routes

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lanmevel.app.data.offline.OfflineRouteRepository
import com.lanmevel.app.data.repository.GpxTrackRepository
import com.lanmevel.app.data.repository.RouteRepository
import com.lanmevel.app.data.repository.RouteRepositoryProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Charge la fiche de l'itinéraire puis sa trace GPX (séquentiel en suspend).
 */
class RouteTraceViewModel(
    private val routeId: String,
    private val routeRepository: RouteRepository,
    private val gpxTrackRepository: GpxTrackRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow<RouteTraceUiState>(RouteTraceUiState.Loading)
    val uiState: StateFlow<RouteTraceUiState> = _uiState.asStateFlow()

    init {
        loadTrace()
    }

    fun loadTrace() {
        _uiState.value = RouteTraceUiState.Loading
        viewModelScope.launch {
            // Un itinéraire hors-ligne est lu localement, sans passer par l'API ;
            // sinon catalogue réseau.
            val offline = OfflineRouteRepository.getOfflineRouteAsRoute(routeId)
            // On an offline hit routeResult stays null, so the network is not called. On a miss,
            // the network Result decides both the route and any error.
            val routeResult = if (offline != null) null else routeRepository.getRoute(routeId)
            val route = offline ?: routeResult?.getOrNull()

            if (route == null) {
                // Shows the network failure's message when there is one; otherwise it falls back
                // to the fixed text.
                val message = routeResult?.exceptionOrNull()?.message ?: "Erreur de chargement"
                _uiState.value = RouteTraceUiState.Error(message)
                // Returning here skips the track request, so no track is loaded without its route.
                return@launch
            }

            // The track is requested by the same id whether the route came from the offline store
            // or the network.
            gpxTrackRepository.getTrack(routeId)
                .onSuccess { track ->
                    _uiState.value = RouteTraceUiState.Success(route = route, track = track)
                }
                .onFailure { error ->
                    _uiState.value = RouteTraceUiState.Error(error.message ?: "Erreur de chargement")
                }
        }
    }

    class Factory(
        private val routeId: String,
        context: Context,
        private val routeRepository: RouteRepository = RouteRepositoryProvider.production
    ) : ViewModelProvider.Factory {

        /**
         * Holding the application context rather than the given one keeps the factory from
         * retaining an Activity.
         */
        private val appContext = context.applicationContext

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Each created view model gets its own GPX repository, built on the shared route
            // repository.
            val gpxTrackRepository = GpxTrackRepository(appContext, routeRepository)
            return RouteTraceViewModel(routeId, routeRepository, gpxTrackRepository) as T
        }
    }
}
