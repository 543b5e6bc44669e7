/*
 * Turns a recorded route draft into a route proposal on the server. propose first uploads a GPX
 * file built from the draft's points, then each photo, and sends the resulting attachment ids in
 * the request that toRequest builds from the draft. A 409 reply is turned into
 * RouteDuplicateException carrying the candidates parsed from the error body. duplicateCandidates
 * sends the same request without attachments, so possible duplicates can be checked without
 * uploading anything. Server DTOs are mapped to domain models, with empty strings or zero in place
 * of missing fields.
 */
package com.lanmevel.app.data.recording

import android.content.Context
import android.net.Uri
import com.lanmevel.app.data.remote.DuplicateCandidateDto
import com.lanmevel.app.data.remote.DuplicateCandidatesResponseDto
import com.lanmevel.app.data.remote.NetworkClient
import com.lanmevel.app.data.remote.RouteProposalRequestDto
import com.lanmevel.app.data.remote.RouteProposalResponseDto
import com.lanmevel.app.domain.model.DuplicateCandidate
import com.lanmevel.app.domain.model.RecordedRouteDraft
import com.lanmevel.app.domain.model.RouteProposalResult
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.util.Locale
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

object RouteProposalRepository {
    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * Used only to read 409 error bodies, which arrive as raw text on the HttpException rather
     * than as a parsed response.
     */
    private val duplicateAdapter = moshi.adapter(DuplicateCandidatesResponseDto::class.java)

    suspend fun duplicateCandidates(draft: RecordedRouteDraft): List<DuplicateCandidate> {
        // No GPX or photo ids are sent here because nothing has been uploaded yet.
        val response = NetworkClient.routeProposalApi.duplicateCandidates(draft.toRequest(gpxAttachmentId = null, photoAttachmentIds = emptyList()))
        return response.candidates.map { it.toDomain() }
    }

    suspend fun propose(context: Context, draft: RecordedRouteDraft): RouteProposalResult {
        // Uploads run outside the try below, so their HTTP errors are never read as duplicate
        // replies.
        val gpxAttachmentId = uploadGpx(context, draft)
        // A photo whose stream cannot be opened, or whose upload returns no id, is left out, but
        // an exception from an upload propagates.
        val photoIds = draft.photoUris.mapNotNull { uploadPhoto(context, Uri.parse(it)) }
        return try {
            NetworkClient.routeProposalApi.proposeRoute(
                draft.toRequest(gpxAttachmentId = gpxAttachmentId, photoAttachmentIds = photoIds)
            ).toDomain()
        } catch (error: HttpException) {
            // 409 means the server found possible duplicates; its body lists them.
            if (error.code() == 409) {
                val body = error.response()?.errorBody()?.string().orEmpty()
                // An empty or unparseable body yields an empty list, so the duplicate exception is
                // still thrown, just without candidates.
                val candidates = runCatching { duplicateAdapter.fromJson(body)?.candidates.orEmpty() }
                    .getOrDefault(emptyList())
                throw RouteDuplicateException(candidates.map { it.toDomain() })
            }
            // Any other HTTP status reaches the caller unchanged.
            throw error
        }
    }

    private suspend fun uploadGpx(context: Context, draft: RecordedRouteDraft): Int {
        // Named after the draft id, so proposing the same draft again overwrites the same cache
        // file.
        val file = File(context.cacheDir, "${draft.id}.gpx")
        file.writeText(GpxExporter.toGpx(draft.title.ifBlank { "Parcours Chemin Libre" }, draft.points))
        val body = MultipartBody.Part.createFormData(
            "file",
            file.name,
            file.asRequestBody("application/gpx+xml".toMediaType())
        )
        val type = "gpx".toRequestBody("text/plain".toMediaType())
        // Unlike photos, a missing id here fails the whole proposal with an IllegalStateException.
        return NetworkClient.routeProposalApi.uploadMedia(type, body).attachmentId
            ?: error("Upload GPX sans attachment_id")
    }

    private suspend fun uploadPhoto(context: Context, uri: Uri): Int? {
        val resolver = context.contentResolver
        val file = File(context.cacheDir, "photo-${UUID.randomUUID()}.jpg")
        // When the resolver returns no stream, the output file is never opened, so nothing is
        // written and the photo is skipped.
        resolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { output -> input.copyTo(output) }
        } ?: return null
        val body = MultipartBody.Part.createFormData(
            "file",
            file.name,
            file.asRequestBody("image/jpeg".toMediaType())
        )
        val type = "photo".toRequestBody("text/plain".toMediaType())
        // The cache copy is removed once the upload is over, sent or not.
        return try {
            NetworkClient.routeProposalApi.uploadMedia(type, body).attachmentId
        } finally {
            file.delete()
        }
    }

    private fun RecordedRouteDraft.toRequest(
        gpxAttachmentId: Int?,
        photoAttachmentIds: List<Int>
    ): RouteProposalRequestDto {
        // With no recorded points, start and end are null and every coordinate field is sent as
        // null.
        val start = points.firstOrNull()
        val end = points.lastOrNull()
        // Distance uses the French locale, so 12340 m becomes "12,34 km", while coordinates use a
        // dot separator; duration is sent only for activities with positive elapsed time; the
        // draft id doubles as the client request id.
        return RouteProposalRequestDto(
            title = title,
            activity = activity,
            difficulty = difficulty,
            description = description,
            commune = commune,
            department = department.ifBlank { null },
            region = region.ifBlank { null },
            country = country.ifBlank { "France" },
            startPoint = null,
            distance = String.format(Locale.FRANCE, "%.2f km", distanceMeters / 1000.0),
            duration = elapsedMillis.takeIf { countsAsActivity && it > 0L }?.let(::formatDuration),
            elevation = elevationGainMeters?.let { "${it.toInt()} m D+" },
            videoUrl = videoUrl?.takeIf { it.isNotBlank() },
            latitude = start?.latitude?.formatCoordinate(),
            longitude = start?.longitude?.formatCoordinate(),
            gpxAttachmentId = gpxAttachmentId,
            gpxDistanceDetected = String.format(Locale.FRANCE, "%.2f km", distanceMeters / 1000.0),
            gpxDeniveleDetected = elevationGainMeters?.let { "${it.toInt()} m" },
            gpxStartLat = start?.latitude?.formatCoordinate(),
            gpxStartLng = start?.longitude?.formatCoordinate(),
            gpxEndLat = end?.latitude?.formatCoordinate(),
            gpxEndLng = end?.longitude?.formatCoordinate(),
            photoAttachmentIds = photoAttachmentIds,
            mobileRecordingId = id,
            clientRequestId = id,
            duplicateAck = duplicateAck
        )
    }

    /**
     * idempotent is true only when the server sends true explicitly; null or missing reads as
     * false.
     */
    private fun RouteProposalResponseDto.toDomain(): RouteProposalResult {
        return RouteProposalResult(
            id = id,
            status = status.orEmpty(),
            moderation = moderation.orEmpty(),
            idempotent = idempotent == true,
            url = url.orEmpty(),
            candidates = candidates.map { it.toDomain() }
        )
    }

    /**
     * Missing ids and score become 0, missing text becomes an empty string.
     */
    private fun DuplicateCandidateDto.toDomain(): DuplicateCandidate {
        return DuplicateCandidate(
            id = id ?: 0,
            routeId = routeId ?: 0,
            type = type.orEmpty(),
            title = title.orEmpty(),
            url = url.orEmpty(),
            score = score ?: 0,
            status = status.orEmpty(),
            signals = signals.orEmpty()
        )
    }

    private fun formatDuration(millis: Long): String {
        // Counts whole minutes, rounded down but never below 1: 3,725,000 ms gives 62 min, shown
        // as "1 h 2 min", and 30,000 ms gives "1 min".
        val total = (millis / 60_000L).coerceAtLeast(1L)
        val hours = total / 60
        val minutes = total % 60
        return if (hours > 0) "$hours h ${minutes} min" else "$total min"
    }

    /**
     * Seven decimals with a dot, for example 45.5 becomes "45.5000000".
     */
    private fun Double.formatCoordinate(): String = String.format(Locale.US, "%.7f", this)
}
