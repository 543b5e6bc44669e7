package com.lanmevel.app.data.entitlements

/**
 * Snapshot cote telephone des droits Chemin Libre+.
 *
 * Cache local du resultat serveur, lu par les helpers de [FeatureAccess].
 */
data class LanmeVelEntitlements(
    val plan: LanmeVelPlan = LanmeVelPlan.FREE,
    val multiWaypointRoutes: Boolean = false,
    val advancedOfflineMaps: Boolean = false,
    val advancedRouteSaving: Boolean = false,
    val advancedPlanning: Boolean = false,
    val maxWaypoints: Int = 0,
    val expiresAt: String? = null,
    val plusSource: String? = null,
    val syncedAtMillis: Long = 0L,
)
