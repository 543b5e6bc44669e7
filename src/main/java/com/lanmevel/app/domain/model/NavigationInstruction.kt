package com.lanmevel.app.domain.model

/**
 * Instruction de navigation tournant-par-tournant.
 */
data class NavigationInstruction(
    /** Distance jusqu'a cette instruction, en metres. */
    val distanceMeters: Double,
    /** Type de manoeuvre (depart / rond-point / arrivee / continuer ...). */
    val type: String,
    /** Modificateur de la manoeuvre (droite / gauche / straight / u_turn ...). */
    val modifier: String?,
    /** Nom de la rue / du chemin. Peut etre null. */
    val name: String?,
    /** Latitude du point de manoeuvre. */
    val latitude: Double?,
    /** Longitude du point de manoeuvre. */
    val longitude: Double?,
)
