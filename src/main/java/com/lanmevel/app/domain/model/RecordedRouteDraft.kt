/*
 * Immutable snapshot of one recorded track: descriptive text fields, start, finish and elapsed
 * times, distance, optional elevation gain and the captured TrackingLocation points.
 */
package com.lanmevel.app.domain.model

/**
 * Defaults give a new draft no photos, countsAsActivity true, duplicateAck false and a null
 * submittedPostId, so callers only pass these when they differ.
 */
data class RecordedRouteDraft(
    val id: String,
    val title: String,
    val activity: String,
    val difficulty: String,
    val description: String,
    val commune: String,
    val department: String,
    val region: String,
    val country: String,
    val videoUrl: String,
    val createdAtMillis: Long,
    val startedAtMillis: Long,
    val finishedAtMillis: Long,
    val elapsedMillis: Long,
    val distanceMeters: Double,
    val elevationGainMeters: Double?,
    val points: List<TrackingLocation>,
    val photoUris: List<String> = emptyList(),
    val countsAsActivity: Boolean = true,
    val duplicateAck: Boolean = false,
    val submittedPostId: Int? = null
)
