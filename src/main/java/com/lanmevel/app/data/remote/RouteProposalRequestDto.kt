package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * Request body for a route proposal.
 *
 * JSON names are snake_case where they differ from the property names.
 */
data class RouteProposalRequestDto(
    val title: String,
    val activity: String,
    val difficulty: String,
    val description: String,
    val commune: String,
    val department: String?,
    val region: String?,
    val country: String?,
    @Json(name = "start_point") val startPoint: String?,
    val distance: String?,
    val duration: String?,
    val elevation: String?,
    @Json(name = "video_url") val videoUrl: String?,
    val latitude: String?,
    val longitude: String?,
    @Json(name = "gpx_attachment_id") val gpxAttachmentId: Int?,
    @Json(name = "gpx_distance_detected") val gpxDistanceDetected: String?,
    @Json(name = "gpx_denivele_detected") val gpxDeniveleDetected: String?,
    @Json(name = "gpx_start_lat") val gpxStartLat: String?,
    @Json(name = "gpx_start_lng") val gpxStartLng: String?,
    @Json(name = "gpx_end_lat") val gpxEndLat: String?,
    @Json(name = "gpx_end_lng") val gpxEndLng: String?,
    @Json(name = "photo_attachment_ids") val photoAttachmentIds: List<Int>,
    @Json(name = "mobile_recording_id") val mobileRecordingId: String,
    @Json(name = "client_request_id") val clientRequestId: String,
    @Json(name = "duplicate_ack") val duplicateAck: Boolean,
)
