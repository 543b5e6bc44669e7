/*
 * Immutable holder linking a routeId to a scored, status-tagged item with signal strings.
 */
package com.lanmevel.app.domain.model

data class DuplicateCandidate(
    val id: Int,
    val routeId: Int,
    val type: String,
    val title: String,
    val url: String,
    val score: Int,
    val status: String,
    val signals: List<String>,
)
