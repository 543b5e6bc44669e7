/*
 * Drives a route detail screen: it loads one route by id into a single state flow, and falls back
 * to the locally stored copy when the remote load fails. Two collectors started in init keep the
 * favorite and offline fields current while the state is Success. Each action (GPX download or
 * delete, map estimate, download or delete) checks guard flags, sets a busy flag at once, and
 * launches in viewModelScope. When the work ends, it re-reads the latest state before writing, so
 * fields changed in the meantime are kept. The Factory must initialize the shared repositories
 * before it constructs the view model.
 */
package com.lanmevel.app.ui.routes

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lanmevel.app.data.favorites.FavoritesRepository
import com.lanmevel.app.data.offline.OfflineMapRepository
import com.lanmevel.app.data.offline.OfflineRouteRepository
import com.lanmevel.app.data.repository.RouteRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RouteDetailViewModel(
    private val routeId: String,
    private val routeRepository: RouteRepository
) : ViewModel() {

    /**
     * Set only by downloadOfflineMap and cleared in its finally block, so it is non-null only
     * while a map download runs; cancelOfflineMapDownload reads it.
     */
    private var mapDownloadJob: Job? = null

    /**
     * Starts as Loading; only this view model writes it, and the screen sees the read-only
     * uiState.
     */
    private val _uiState = MutableStateFlow<RouteDetailUiState>(RouteDetailUiState.Loading)
    val uiState: StateFlow<RouteDetailUiState> = _uiState.asStateFlow()

    init {
        // Runs before the collectors start; until getRoute finishes the state is Loading, and both
        // collectors ignore emissions unless the state is Success.
        loadRoute()
        // Observer les changements de favoris
        viewModelScope.launch {
            // The emitted value is unused; each emission re-queries isFavorite for this route and
            // touches only a Success state.
            FavoritesRepository.observeFavorites().collect {
                val currentState = _uiState.value
                if (currentState is RouteDetailUiState.Success) {
                    _uiState.value = currentState.copy(
                        isFavorite = FavoritesRepository.isFavorite(routeId)
                    )
                }
            }
        }
        viewModelScope.launch {
            // Refreshes the offline flag and the map and storage fields on every emission;
            // progress and storage go through the OrNull helpers, so they become null once the
            // route is no longer offline, while mapEstimate is left as it was.
            OfflineRouteRepository.observeOfflineRoutes().collect {
                val currentState = _uiState.value
                if (currentState is RouteDetailUiState.Success) {
                    _uiState.value = currentState.copy(
                        isOffline = OfflineRouteRepository.isOffline(routeId),
                        mapMetadata = OfflineMapRepository.metadata(routeId),
                        mapProgress = offlineMapProgressOrNull(routeId),
                        offlineStorage = offlineStorageOrNull(routeId)
                    )
                }
            }
        }
    }
    /**
     * Public so it can be called again as a retry; it first resets to Loading, so every action
     * method returns early until the new result arrives.
     */
    fun loadRoute() {
        _uiState.value = RouteDetailUiState.Loading
        viewModelScope.launch {
            routeRepository.getRoute(routeId).onSuccess { route ->
                _uiState.value = RouteDetailUiState.Success(
                    route = route,
                    isFavorite = FavoritesRepository.isFavorite(route.id),
                    isOffline = OfflineRouteRepository.isOffline(route.id),
                    mapMetadata = OfflineMapRepository.metadata(route.id),
                    mapProgress = offlineMapProgressOrNull(route.id),
                    offlineStorage = offlineStorageOrNull(route.id)
                )
                // Must come after the assignment above, because refreshMapEstimate reads the state
                // that was just set.
                refreshMapEstimate()
            }.onFailure { error ->
                val offlineRoute = OfflineRouteRepository.getOfflineRouteAsRoute(routeId)
                // A failed remote load still yields Success when a stored copy exists; isOffline
                // is forced true, and progress and storage are read directly instead of through
                // the OrNull helpers.
                if (offlineRoute != null) {
                    _uiState.value = RouteDetailUiState.Success(
                        route = offlineRoute,
                        isFavorite = FavoritesRepository.isFavorite(offlineRoute.id),
                        isOffline = true,
                        mapMetadata = OfflineMapRepository.metadata(offlineRoute.id),
                        mapProgress = OfflineMapRepository.progress(offlineRoute.id),
                        offlineStorage = OfflineRouteRepository.storage(offlineRoute.id),
                        message = "Fiche chargee depuis le stockage hors ligne."
                    )
                    refreshMapEstimate()
                } else {
                    // Reached only when both the remote load and the offline copy fail.
                    _uiState.value = RouteDetailUiState.Error(
                        error.message ?: "Impossible de charger le parcours."
                    )
                }
            }
        }
    }

    fun toggleFavorite() {
        // Does not write the state itself; isFavorite changes only through the favorites collector
        // in init.
        FavoritesRepository.toggleFavorite(routeId)
    }

    fun downloadOffline() {
        val currentState = _uiState.value
        if (currentState !is RouteDetailUiState.Success) return
        // Refuses a second download while one is running, or when the GPX is already stored.
        if (currentState.isOfflineBusy || currentState.isOffline) return

        // Setting the busy flag before launching makes a second tap return early at the guard
        // above.
        _uiState.value = currentState.copy(isOfflineBusy = true, message = null)
        viewModelScope.launch {
            // Downloads the route captured at call time; if the state is no longer Success when
            // the result arrives, such as during a reload, the result is dropped.
            OfflineRouteRepository.downloadRoute(currentState.route)
                .onSuccess {
                    (_uiState.value as? RouteDetailUiState.Success)?.let { latestState ->
                        _uiState.value = latestState.copy(
                            isOffline = true,
                            isOfflineBusy = false,
                            mapMetadata = OfflineMapRepository.metadata(routeId),
                            mapProgress = OfflineMapRepository.progress(routeId),
                            offlineStorage = OfflineRouteRepository.storage(routeId),
                            message = "GPX disponible hors ligne."
                        )
                        // Now that the route is offline, this fetches a map estimate if no map
                        // exists yet.
                        refreshMapEstimate()
                    }
                }
                .onFailure { error ->
                    (_uiState.value as? RouteDetailUiState.Success)?.let { latestState ->
                        _uiState.value = latestState.copy(
                            isOffline = OfflineRouteRepository.isOffline(routeId),
                            isOfflineBusy = false,
                            message = error.message ?: "Telechargement impossible."
                        )
                    }
                }
        }
    }

    fun deleteOffline() {
        val currentState = _uiState.value
        if (currentState !is RouteDetailUiState.Success) return
        // Mirror of the download guard: deletion needs the route to be stored and no GPX operation
        // running.
        if (currentState.isOfflineBusy || !currentState.isOffline) return

        _uiState.value = currentState.copy(isOfflineBusy = true, message = null)
        viewModelScope.launch {
            // On success every map-related field is cleared; on failure isOffline is re-read from
            // the repository instead of assumed unchanged.
            OfflineRouteRepository.deleteOfflineRoute(routeId)
                .onSuccess {
                    (_uiState.value as? RouteDetailUiState.Success)?.let { latestState ->
                        _uiState.value = latestState.copy(
                            isOffline = false,
                            isOfflineBusy = false,
                            mapEstimate = null,
                            mapMetadata = null,
                            mapProgress = null,
                            offlineStorage = null,
                            message = "Parcours retire du hors ligne."
                        )
                    }
                }
                .onFailure { error ->
                    (_uiState.value as? RouteDetailUiState.Success)?.let { latestState ->
                        _uiState.value = latestState.copy(
                            isOffline = OfflineRouteRepository.isOffline(routeId),
                            isOfflineBusy = false,
                            message = error.message ?: "Suppression impossible."
                        )
                    }
                }
        }
    }

    fun estimateOfflineMap() {
        val currentState = _uiState.value as? RouteDetailUiState.Success ?: return
        // isMapBusy is shared by the estimate, map download and map delete actions, so only one of
        // them runs at a time.
        if (!currentState.isOffline || currentState.isMapBusy) return

        _uiState.value = currentState.copy(isMapBusy = true, message = null)
        viewModelScope.launch {
            // A successful estimate also refreshes metadata, progress and storage so the screen
            // shows them together.
            OfflineMapRepository.estimate(routeId)
                .onSuccess { estimate ->
                    (_uiState.value as? RouteDetailUiState.Success)?.let { latestState ->
                        _uiState.value = latestState.copy(
                            mapEstimate = estimate,
                            mapMetadata = OfflineMapRepository.metadata(routeId),
                            mapProgress = OfflineMapRepository.progress(routeId),
                            offlineStorage = OfflineRouteRepository.storage(routeId),
                            isMapBusy = false,
                            message = "Estimation carte prete."
                        )
                    }
                }
                .onFailure { error ->
                    (_uiState.value as? RouteDetailUiState.Success)?.let { latestState ->
                        _uiState.value = latestState.copy(
                            isMapBusy = false,
                            message = error.message ?: "Estimation carte impossible."
                        )
                    }
                }
        }
    }

    fun downloadOfflineMap() {
        val currentState = _uiState.value as? RouteDetailUiState.Success ?: return
        if (!currentState.isOffline || currentState.isMapBusy) return

        // Unlike the other actions, this one sets a progress message instead of clearing it.
        _uiState.value = currentState.copy(isMapBusy = true, message = "Telechargement de la carte...")
        // The job is kept so cancelOfflineMapDownload can cancel this coroutine.
        mapDownloadJob = viewModelScope.launch {
            try {
                OfflineMapRepository.downloadMap(routeId)
                    .onSuccess { metadata ->
                        (_uiState.value as? RouteDetailUiState.Success)?.let { latestState ->
                            _uiState.value = latestState.copy(
                                mapEstimate = null,
                                mapMetadata = metadata,
                                mapProgress = OfflineMapRepository.progress(routeId),
                                offlineStorage = OfflineRouteRepository.storage(routeId),
                                isMapBusy = false,
                                message = "Carte disponible hors ligne."
                            )
                        }
                    }
                    .onFailure { error ->
                        (_uiState.value as? RouteDetailUiState.Success)?.let { latestState ->
                            _uiState.value = latestState.copy(
                                mapMetadata = OfflineMapRepository.metadata(routeId),
                                mapProgress = OfflineMapRepository.progress(routeId),
                                offlineStorage = OfflineRouteRepository.storage(routeId),
                                isMapBusy = false,
                                message = error.message ?: "Telechargement carte impossible."
                            )
                        }
                    }
            } catch (error: CancellationException) {
                // A cancelled coroutine cannot run suspending calls normally, so NonCancellable
                // lets the temporary tiles be removed and the state be refreshed; the exception is
                // not rethrown.
                withContext(NonCancellable) {
                    OfflineMapRepository.cleanupTemporaryTiles(routeId)
                    (_uiState.value as? RouteDetailUiState.Success)?.let { latestState ->
                        _uiState.value = latestState.copy(
                            mapMetadata = OfflineMapRepository.metadata(routeId),
                            mapProgress = OfflineMapRepository.progress(routeId),
                            offlineStorage = OfflineRouteRepository.storage(routeId),
                            isMapBusy = false,
                            message = "Telechargement annule. Reprise possible."
                        )
                    }
                }
            } finally {
                // Runs after success, failure or cancellation, so a later cancel call finds null
                // and does nothing.
                mapDownloadJob = null
            }
        }
    }

    fun cancelOfflineMapDownload() {
        // Does nothing when no download is running; the state is updated by the cancellation
        // branch of downloadOfflineMap, not here.
        mapDownloadJob?.cancel()
    }

    fun deleteOfflineMap() {
        val currentState = _uiState.value as? RouteDetailUiState.Success ?: return
        // Needs existing map metadata but not isOffline, so a map can be removed even when the GPX
        // is no longer stored.
        if (currentState.isMapBusy || currentState.mapMetadata == null) return

        _uiState.value = currentState.copy(isMapBusy = true, message = null)
        viewModelScope.launch {
            // Success clears the estimate and metadata but re-reads progress and storage from the
            // repositories.
            OfflineMapRepository.deleteMap(routeId)
                .onSuccess {
                    (_uiState.value as? RouteDetailUiState.Success)?.let { latestState ->
                        _uiState.value = latestState.copy(
                            mapEstimate = null,
                            mapMetadata = null,
                            mapProgress = OfflineMapRepository.progress(routeId),
                            offlineStorage = OfflineRouteRepository.storage(routeId),
                            isMapBusy = false,
                            message = "Carte retiree du hors ligne."
                        )
                    }
                }
                .onFailure { error ->
                    (_uiState.value as? RouteDetailUiState.Success)?.let { latestState ->
                        _uiState.value = latestState.copy(
                            isMapBusy = false,
                            message = error.message ?: "Suppression carte impossible."
                        )
                    }
                }
        }
    }

    private fun refreshMapEstimate() {
        val currentState = _uiState.value as? RouteDetailUiState.Success ?: return
        // Fetches an estimate only for an offline route that has no map yet; it is called after a
        // load and after a GPX download.
        if (!currentState.isOffline || currentState.mapMetadata != null) return

        // No busy flag is set and failures are ignored, so this runs quietly beside user actions.
        viewModelScope.launch {
            OfflineMapRepository.estimate(routeId)
                .onSuccess { estimate ->
                    (_uiState.value as? RouteDetailUiState.Success)?.let { latestState ->
                        if (latestState.isOffline && latestState.mapMetadata == null) {
                            _uiState.value = latestState.copy(
                                mapEstimate = estimate,
                                mapProgress = OfflineMapRepository.progress(routeId),
                                offlineStorage = OfflineRouteRepository.storage(routeId)
                            )
                        }
                    }
                }
        }
    }

    /**
     * Returns null for a route that is not offline, so the state never shows storage for an
     * unsaved route.
     */
    private fun offlineStorageOrNull(routeId: String) =
        if (OfflineRouteRepository.isOffline(routeId)) OfflineRouteRepository.storage(routeId) else null

    /**
     * Same gate as offlineStorageOrNull, applied to map progress.
     */
    private fun offlineMapProgressOrNull(routeId: String) =
        if (OfflineRouteRepository.isOffline(routeId)) OfflineMapRepository.progress(routeId) else null


    /**
     * Holds the context only to initialize the shared repositories before the view model exists.
     */
    class Factory(
        private val routeId: String,
        private val routeRepository: RouteRepository,
        private val context: Context
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored and a RouteDetailViewModel is always returned, so this factory
         * must be used only for this type.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The application context is passed rather than the given context, so the shared
            // repositories do not keep a reference to a screen's context.
            FavoritesRepository.init(context.applicationContext)
            OfflineRouteRepository.init(context.applicationContext)
            OfflineMapRepository.init(context.applicationContext)
            // Construction comes last because init immediately reads all three repositories.
            return RouteDetailViewModel(routeId, routeRepository) as T
        }
    }
}
