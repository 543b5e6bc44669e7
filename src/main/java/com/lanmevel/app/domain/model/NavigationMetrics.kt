package com.lanmevel.app.domain.model

/**
 * Metriques derivees d'une session de navigation.
 */
data class NavigationMetrics(
    /** Distance restante jusqu'a l'arrivee, en metres. */
    val remainingMeters: Double,
    /** Distance deja parcourue le long de la route, en metres. */
    val progressMeters: Double,
    /** Ecart entre la position actuelle et la route, en metres. */
    val offRouteMeters: Double?,
    /** Temps restant estime, en secondes. */
    val estimatedRemainingSeconds: Double,
    /** Vitesse instantanee, en km/h. */
    val currentSpeedKmh: Double?,
    /** Vitesse moyenne, en km/h. */
    val averageSpeedKmh: Double?,
    /** Ratio de progression. */
    val progressRatio: Double,
)
