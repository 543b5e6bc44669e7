/*
 * Keeps the app's current paid-feature rights in one process-wide object, stored in private
 * preferences and published as a StateFlow. init must run first: it opens the store once and loads
 * the cached snapshot. sync and applyServerEntitlements convert a server DTO, and save writes
 * every field to the store and pushes the new snapshot to the flow. The check helpers read only
 * the flow's current value, so before init or any server response they see the default free
 * snapshot.
 */
package com.lanmevel.app.data.entitlements

import android.content.Context
import android.content.SharedPreferences
import com.lanmevel.app.data.remote.EntitlementsDto
import com.lanmevel.app.data.remote.NetworkClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Porte d'acces pour les fonctionnalites payantes.
 *
 * Les droits sont lus depuis le serveur puis mis en cache dans les
 * SharedPreferences. Les helpers locaux s'appuient sur la derniere valeur
 * connue (cache ou reponse serveur).
 */
object FeatureAccess {
    private const val PREFS_NAME = "chemin_libre_entitlements"
    private const val KEY_PLAN = "plan"
    private const val KEY_MULTI_WAYPOINT_ROUTES = "multi_waypoint_routes"
    private const val KEY_ADVANCED_OFFLINE_MAPS = "advanced_offline_maps"
    private const val KEY_ADVANCED_ROUTE_SAVING = "advanced_route_saving"
    private const val KEY_ADVANCED_PLANNING = "advanced_planning"
    private const val KEY_MAX_WAYPOINTS = "max_waypoints"
    private const val KEY_EXPIRES_AT = "expires_at"
    private const val KEY_PLUS_SOURCE = "plus_source"
    private const val KEY_SYNCED_AT = "synced_at"

    const val FREE_MAX_WAYPOINTS = 0
    const val DEFAULT_PLUS_MAX_WAYPOINTS = 8

    private var prefs: SharedPreferences? = null
    /**
     * Starts with all-default (free, zero waypoints) rights until init reads the cache or a server
     * response is saved.
     */
    private val _entitlements = MutableStateFlow(LanmeVelEntitlements())

    /** Etat observable des droits courants. */
    val entitlements: StateFlow<LanmeVelEntitlements> = _entitlements.asStateFlow()

    fun init(context: Context) {
        // Later calls return at once without reloading the cache, so they never overwrite a
        // snapshot already set by a sync.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        _entitlements.value = readCached()
    }

    /**
     * Recharge les droits depuis le serveur puis met a jour l'etat local.
     * Les echecs reseau sont propages a l'appelant.
     */
    suspend fun sync(): LanmeVelEntitlements {
        val response = NetworkClient.authApi.entitlements()
        // save sets the flow just before this block runs, so the returned value is the freshly
        // converted snapshot; any network or conversion exception skips save entirely.
        return save(response.toDomain(syncedAtMillis = System.currentTimeMillis())).let {
            _entitlements.value
        }
    }

    /**
     * Utilise une reponse deja obtenue, sans deuxieme appel reseau.
     */
    fun applyServerEntitlements(entitlements: EntitlementsDto?) {
        // A null response leaves both the cache and the flow unchanged.
        if (entitlements == null) return
        val syncedAt = System.currentTimeMillis()
        save(entitlements.toDomain(syncedAtMillis = syncedAt))
    }

    /** Supprime le cache local des droits et revient au plan Free. */
    fun clearToFree() {
        // Before init, prefs is null, so only the flow is reset and nothing on disk changes.
        prefs?.edit()?.clear()?.apply()
        _entitlements.value = LanmeVelEntitlements()
    }

    /** True si les droits courants incluent le multi-waypoints. */
    fun canUseMultiWaypointRoutes(): Boolean =
        _entitlements.value.multiWaypointRoutes

    /**
     * Nombre d'etapes intermediaires accepte localement, jamais negatif.
     */
    fun maxIntermediateWaypoints(): Int =
        _entitlements.value.maxWaypoints.coerceAtLeast(0)

    /**
     * Verifie que le nombre d'etapes intermediaires reste sous le plafond local.
     */
    fun canUseWaypoints(count: Int): Boolean =
        count <= maxIntermediateWaypoints()

    /**
     * Returned regardless of the current limit; callers decide when to show it.
     */
    fun waypointLimitMessage(): String =
        "Les itineraires avec plusieurs etapes sont disponibles avec Chemin Libre+."

    /** Fonctionnalites Chemin Libre+, une ligne chacune sur l'ecran Plus. */
    enum class Feature(val label: String) {
        MULTI_WAYPOINT_ROUTES("Itineraires avec plusieurs etapes"),
        ADVANCED_OFFLINE_MAPS("Cartes hors ligne avancees"),
        ADVANCED_ROUTE_SAVING("Sauvegarde avancee des itineraires"),
        ADVANCED_PLANNING("Planification avancee");

        /**
         * The when covers every constant without an else, so adding a Feature fails to compile
         * until it gets a branch here.
         */
        fun isEnabled(ent: LanmeVelEntitlements): Boolean = when (this) {
            MULTI_WAYPOINT_ROUTES -> ent.multiWaypointRoutes
            ADVANCED_OFFLINE_MAPS -> ent.advancedOfflineMaps
            ADVANCED_ROUTE_SAVING -> ent.advancedRouteSaving
            ADVANCED_PLANNING -> ent.advancedPlanning
        }
    }

    /**
     * Plan matching ignores case, so "Plus" or "PLUS" both give PLUS; any other value, including
     * an unknown plan, maps to FREE.
     */
    private fun EntitlementsDto.toDomain(syncedAtMillis: Long): LanmeVelEntitlements =
        LanmeVelEntitlements(
            plan = if (plan.equals("plus", ignoreCase = true)) LanmeVelPlan.PLUS else LanmeVelPlan.FREE,
            multiWaypointRoutes = features.multiWaypointRoutes,
            advancedOfflineMaps = features.advancedOfflineMaps,
            advancedRouteSaving = features.advancedRouteSaving,
            advancedPlanning = features.advancedPlanning,
            maxWaypoints = if (features.multiWaypointRoutes) (maxWaypoints ?: DEFAULT_PLUS_MAX_WAYPOINTS) else FREE_MAX_WAYPOINTS,
            expiresAt = expiresAt,
            plusSource = plusSource,
            syncedAtMillis = syncedAtMillis,
        )

    /**
     * Throws IllegalStateException through requirePrefs if init has not run, before the flow is
     * touched.
     */
    private fun save(ent: LanmeVelEntitlements) {
        requirePrefs().edit()
            .putString(KEY_PLAN, ent.plan.name.lowercase())
            .putBoolean(KEY_MULTI_WAYPOINT_ROUTES, ent.multiWaypointRoutes)
            .putBoolean(KEY_ADVANCED_OFFLINE_MAPS, ent.advancedOfflineMaps)
            .putBoolean(KEY_ADVANCED_ROUTE_SAVING, ent.advancedRouteSaving)
            .putBoolean(KEY_ADVANCED_PLANNING, ent.advancedPlanning)
            .putInt(KEY_MAX_WAYPOINTS, ent.maxWaypoints)
            .putString(KEY_EXPIRES_AT, ent.expiresAt)
            .putString(KEY_PLUS_SOURCE, ent.plusSource)
            .putLong(KEY_SYNCED_AT, ent.syncedAtMillis)
            .apply()
        // apply writes to disk in the background, so the flow can change before the preferences
        // file is persisted.
        _entitlements.value = ent
    }

    private fun readCached(): LanmeVelEntitlements {
        val p = prefs ?: return LanmeVelEntitlements()
        // Matches only the lowercase "plus" that save writes; any other stored text loads as FREE.
        val plan = when (p.getString(KEY_PLAN, LanmeVelPlan.FREE.name.lowercase())) {
            "plus" -> LanmeVelPlan.PLUS
            else -> LanmeVelPlan.FREE
        }
        return LanmeVelEntitlements(
            plan = plan,
            multiWaypointRoutes = p.getBoolean(KEY_MULTI_WAYPOINT_ROUTES, false),
            advancedOfflineMaps = p.getBoolean(KEY_ADVANCED_OFFLINE_MAPS, false),
            advancedRouteSaving = p.getBoolean(KEY_ADVANCED_ROUTE_SAVING, false),
            advancedPlanning = p.getBoolean(KEY_ADVANCED_PLANNING, false),
            maxWaypoints = p.getInt(KEY_MAX_WAYPOINTS, FREE_MAX_WAYPOINTS),
            expiresAt = p.getString(KEY_EXPIRES_AT, null),
            plusSource = p.getString(KEY_PLUS_SOURCE, null),
            syncedAtMillis = p.getLong(KEY_SYNCED_AT, 0L),
        )
    }

    private fun requirePrefs(): SharedPreferences =
        checkNotNull(prefs) { "FeatureAccess.init(context) must be called first." }
}
