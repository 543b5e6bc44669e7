/*
 * Turns route activity types, origins and validation levels into French display labels, and parses
 * a free-form validation string into a RouteValidationLevel. The parsed level is then rendered by
 * its own toLabel, and the route origin decides the fallback when the string is not recognized.
 */
package com.lanmevel.app.ui.screens

import com.lanmevel.app.domain.model.ActivityType
import com.lanmevel.app.domain.model.RouteOrigin
import com.lanmevel.app.domain.model.RouteSource
import com.lanmevel.app.domain.model.RouteValidationLevel

/**
 * Types are mapped to labels before distinct runs, so repeated types collapse: [Hiking, Gravel,
 * Hiking] gives "Randonnee + Gravel". An empty list gives an empty string.
 */
internal fun List<ActivityType>.joinToLabel(): String =
    map { it.toLabel() }.distinct().joinToString(separator = " + ")

internal fun ActivityType.toLabel(): String = when (this) {
    ActivityType.Hiking -> "Randonnee"
    ActivityType.Walking -> "Balade"
    ActivityType.Gravel -> "Gravel"
    ActivityType.Vtt -> "VTT"
    ActivityType.Bikepacking -> "Bikepacking"
    ActivityType.Running -> "Course"
    ActivityType.Trail -> "Trail"
    ActivityType.Other -> "Autre"
}

internal fun RouteOrigin.toLabel(): String = when (this) {
    RouteOrigin.LanmeVel -> "Chemin Libre"
    RouteOrigin.OpenData -> "OpenData"
    RouteOrigin.Community -> "Communaute"
    RouteOrigin.Unknown -> "Origine inconnue"
}

internal fun RouteOrigin.toBadgeLabel(source: RouteSource? = null): String = when (this) {
    RouteOrigin.LanmeVel -> "Chemin Libre"
    // The source name replaces the generic label only for OpenData origins; a null source or a
    // blank name falls back to "OpenData".
    RouteOrigin.OpenData -> source?.name?.takeIf { it.isNotBlank() } ?: "OpenData"
    RouteOrigin.Community -> "Communaute"
    RouteOrigin.Unknown -> "Origine inconnue"
}

internal fun RouteOrigin.isOpenData(): Boolean =
    this == RouteOrigin.OpenData

/**
 * The input is trimmed and lowercased first, so " Verified " matches. Null or unmatched input
 * gives OpenDataUnverified for OpenData origins and Unknown otherwise.
 */
internal fun String?.toValidationLevel(origin: RouteOrigin): RouteValidationLevel =
    when (this?.trim()?.lowercase()) {
        "chemin_libre_tested", "verified", "tested_chemin_libre" -> RouteValidationLevel.TestedLanmeVel
        "community_published", "community_verified" -> RouteValidationLevel.CommunityPublished
        "open_data_unverified", "opendata_unverified", "imported", "review_needed" -> RouteValidationLevel.OpenDataUnverified
        else -> if (origin == RouteOrigin.OpenData) RouteValidationLevel.OpenDataUnverified else RouteValidationLevel.Unknown
    }

internal fun RouteValidationLevel.toLabel(): String = when (this) {
    RouteValidationLevel.TestedLanmeVel -> "Teste Chemin Libre"
    RouteValidationLevel.CommunityPublished -> "Publie par la communaute"
    RouteValidationLevel.OpenDataUnverified -> "OpenData non verifie"
    RouteValidationLevel.Unknown -> "Verification non renseignee"
}
