/*
 * Route provenance: source identity, license, attribution, URL and update or sync timestamps, with
 * every field nullable.
 */
package com.lanmevel.app.domain.model

data class RouteSource(
    val key: String?,
    val name: String?,
    val license: String?,
    val attribution: String?,
    val sourceUrl: String?,
    val sourceId: String?,
    val sourceType: String?,
    val sourceUpdatedAt: String?,
    val syncedAt: String?,
)
