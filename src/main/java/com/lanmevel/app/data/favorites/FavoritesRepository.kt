/*
 * Keeps the set of favourite route IDs in memory as a StateFlow, backed by a string set in private
 * SharedPreferences. `init` must run before any change, because `prefs()` needs the stored
 * context, and it loads the saved IDs once. Reads come straight from the flow's current value
 * without locking. Every change trims the ID, ignores blank IDs, and computes the new set under
 * `lock`. `persist` then writes that set and publishes it, so observers and storage see the same
 * set.
 */
package com.lanmevel.app.data.favorites

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object FavoritesRepository {

    private const val PREFS_NAME = "chemin_libre_favorites"
    private const val KEY_ROUTE_IDS = "route_ids"

    private val lock = Any()
    private var appContext: Context? = null
    private val _favoriteIds = MutableStateFlow<Set<String>>(emptySet())

    fun init(context: Context) {
        synchronized(lock) {
            // Only the first call loads from storage. Later calls keep the existing context and
            // set, so they cannot overwrite changes made since.
            if (appContext == null) {
                appContext = context.applicationContext
                // Blank entries are dropped, and `toSet()` builds a new set, so the flow never
                // holds the instance returned by SharedPreferences.
                _favoriteIds.value = prefs()
                    .getStringSet(KEY_ROUTE_IDS, emptySet())
                    .orEmpty()
                    .filter { it.isNotBlank() }
                    .toSet()
            }
        }
    }

    fun observeFavorites(): StateFlow<Set<String>> = _favoriteIds.asStateFlow()

    fun getFavoriteIds(): Set<String> = _favoriteIds.value

    fun isFavorite(routeId: String): Boolean {
        return _favoriteIds.value.contains(cleanRouteId(routeId))
    }

    /**
     * Returns the state after toggling, or false for a blank ID. For example, " r1 " with {"r1"}
     * stored trims to "r1", removes it and returns false.
     */
    fun toggleFavorite(routeId: String): Boolean {
        val cleanId = cleanRouteId(routeId)
        if (cleanId.isBlank()) return false

        // The check and the write share one lock, so two concurrent toggles cannot both start from
        // the same old set and lose one change.
        return synchronized(lock) {
            val updated = if (_favoriteIds.value.contains(cleanId)) {
                _favoriteIds.value - cleanId
            } else {
                _favoriteIds.value + cleanId
            }
            persist(updated)
            updated.contains(cleanId)
        }
    }

    fun addFavorite(routeId: String) {
        val cleanId = cleanRouteId(routeId)
        if (cleanId.isBlank()) return

        synchronized(lock) {
            // Adding an ID that is already present still rewrites the same set to storage.
            persist(_favoriteIds.value + cleanId)
        }
    }

    fun removeFavorite(routeId: String) {
        val cleanId = cleanRouteId(routeId)
        if (cleanId.isBlank()) return

        synchronized(lock) {
            persist(_favoriteIds.value - cleanId)
        }
    }

    private fun persist(ids: Set<String>) {
        // Blanks are filtered again here, so the stored set and the published set both exclude
        // them whatever the caller passes.
        val cleanIds = ids.filter { it.isNotBlank() }.toSet()
        prefs()
            .edit()
            .putStringSet(KEY_ROUTE_IDS, cleanIds)
            .apply()
        // `apply()` writes asynchronously, so the flow is updated without waiting for the disk
        // write.
        _favoriteIds.value = cleanIds
    }

    private fun prefs(): SharedPreferences {
        val context = appContext
            ?: throw IllegalArgumentException("FavoritesRepository.init(context) must be called before use.")
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private fun cleanRouteId(routeId: String): String = routeId.trim()
}
