/*
 * Reports trail incidents to a server through NetworkClient.incidentApi, fetches incident types
 * and route incidents, and maps the returned DTOs to domain models. report turns a location into a
 * PendingTrailIncident and tries sendPending; if that fails, the item is appended to a queue held
 * as Moshi JSON under one SharedPreferences key. syncPending later replays that queue and writes
 * back only the items that failed again. The queue is always read and rewritten whole, and each
 * write keeps at most 20 items.
 */
package com.lanmevel.app.data.incidents

import android.content.Context
import android.net.Uri
import com.lanmevel.app.data.remote.CreateIncidentRequestDto
import com.lanmevel.app.data.remote.IncidentDto
import com.lanmevel.app.data.remote.IncidentTypeDto
import com.lanmevel.app.data.remote.NetworkClient
import com.lanmevel.app.domain.model.PendingTrailIncident
import com.lanmevel.app.domain.model.TrackingLocation
import com.lanmevel.app.domain.model.TrailIncident
import com.lanmevel.app.domain.model.TrailIncidentType
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object IncidentRepository {
    /**
     * KotlinJsonAdapterFactory lets Moshi read and write the Kotlin PendingTrailIncident class by
     * reflection; the list adapter below is the only one that loadPending and saveAll use.
     */
    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val listType = Types.newParameterizedType(List::class.java, PendingTrailIncident::class.java)
    private val adapter = moshi.adapter<List<PendingTrailIncident>>(listType)
    private const val PREFS_NAME = "pending-incidents"
    private const val KEY_ITEMS = "items"

    /**
     * runCatching turns any network or parsing failure into the built-in list, so callers always
     * get a usable set of types.
     */
    suspend fun incidentTypes(): List<TrailIncidentType> {
        return runCatching {
            NetworkClient.incidentApi.getIncidentTypes().map { it.toDomain() }
        }.getOrElse {
            fallbackTypes()
        }
    }

    /**
     * Unlike incidentTypes, failures here reach the caller, and incidents that come back without
     * coordinates are dropped by mapNotNull.
     */
    suspend fun routeIncidents(routeId: String): List<TrailIncident> {
        return NetworkClient.incidentApi.getRouteIncidents(routeId).mapNotNull { it.toDomain() }
    }

    suspend fun report(
        context: Context,
        routeId: String,
        typeSlug: String,
        location: TrackingLocation,
        distanceTravelledMeters: Double?,
        description: String?,
        photoUri: Uri?
    ): Result<TrailIncident?> {
        // The localId is created once and stored with a queued item, so every retry sends the same
        // value; the timestamp is cut to whole seconds, e.g. 1_234_567 ms becomes 1234, and the
        // description is trimmed, capped at 500 characters and turned to null when blank.
        val pending = PendingTrailIncident(
            localId = UUID.randomUUID().toString(),
            routeId = routeId,
            typeSlug = typeSlug,
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyMeters = location.accuracyMeters?.toDouble(),
            timestampSeconds = location.timestampMillis / 1000,
            distanceTravelledMeters = distanceTravelledMeters,
            description = description?.trim()?.take(500)?.takeIf { it.isNotBlank() },
            photoUri = photoUri?.toString()
        )

        // A report that could not be sent is queued for a later sync.
        return sendPending(context, pending).onFailure {
            // onFailure hands back the same Result, so the caller still sees the failure even
            // though the report is now queued.
            savePending(context, pending)
        }
    }

    /**
     * Items are tried in stored order and survivors keep that order; with three stored and only
     * the second failing, this returns 2 and leaves just that one stored, and an empty list is
     * written when all succeed.
     */
    suspend fun syncPending(context: Context): Int {
        var sent = 0
        val remaining = mutableListOf<PendingTrailIncident>()
        loadPending(context).forEach { pending ->
            sendPending(context, pending)
                .onSuccess { sent++ }
                .onFailure { remaining.add(pending) }
        }
        saveAll(context, remaining)
        return sent
    }

    /**
     * Errors propagate; null comes back when the server's incident has no latitude or longitude.
     */
    suspend fun confirm(incidentId: Int): TrailIncident? {
        return NetworkClient.incidentApi.confirmIncident(incidentId).toDomain()
    }

    suspend fun resolved(incidentId: Int): TrailIncident? {
        return NetworkClient.incidentApi.resolveIncident(incidentId).toDomain()
    }

    // Sends as JSON, or as multipart when a readable photo is attached.
    private suspend fun sendPending(context: Context, pending: PendingTrailIncident): Result<TrailIncident?> {
        // Anything thrown while reading the photo or calling the API becomes a failed Result,
        // which is what lets report and syncPending queue or keep the item.
        return runCatching {
            // If the content resolver gives no stream, photoPart is null and the report goes out
            // as plain JSON without the photo.
            val photoPart = pending.photoUri?.let { preparePhotoPart(context, Uri.parse(it)) }
            val dto = if (photoPart == null) {
                NetworkClient.incidentApi.createIncident(
                    pending.routeId,
                    CreateIncidentRequestDto(
                        pending.typeSlug,
                        pending.latitude,
                        pending.longitude,
                        pending.accuracyMeters,
                        pending.timestampSeconds,
                        pending.distanceTravelledMeters,
                        pending.description,
                        pending.localId
                    )
                )
            } else {
                // Absent optional values are passed as null parts rather than empty strings.
                NetworkClient.incidentApi.createIncidentMultipart(
                    pending.routeId,
                    pending.typeSlug.textPart(),
                    pending.latitude.toString().textPart(),
                    pending.longitude.toString().textPart(),
                    pending.accuracyMeters?.toString()?.textPart(),
                    pending.timestampSeconds.toString().textPart(),
                    pending.distanceTravelledMeters?.toString()?.textPart(),
                    pending.description?.textPart(),
                    pending.localId.textPart(),
                    photoPart
                )
            }
            // A success can still carry null when the created incident has no coordinates.
            dto.toDomain()
        }
    }

    private fun preparePhotoPart(context: Context, uri: Uri): MultipartBody.Part? {
        val input = context.contentResolver.openInputStream(uri) ?: return null
        // The copy is made into the app cache so the request body reads from a file this app owns;
        // the body keeps its bytes, so the copy is removed at once.
        val output = File.createTempFile("incident-photo-", ".jpg", context.cacheDir)
        input.use { stream ->
            output.outputStream().use { target -> stream.copyTo(target) }
        }
        // The whole image is loaded into memory before the temporary file is deleted.
        val body = output.readBytes().toRequestBody("image/jpeg".toMediaType()).also { output.delete() }
        // The form field is named photo and the file name is the temporary file's generated name.
        return MultipartBody.Part.createFormData("photo", output.name, body)
    }

    private fun String.textPart(): RequestBody = toRequestBody("text/plain".toMediaType())

    private fun loadPending(context: Context): List<PendingTrailIncident> {
        // A missing key reads as an empty JSON array.
        val json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_ITEMS, "[]")
        // Malformed JSON, or a null parse result, yields an empty list, so the next save
        // overwrites the stored text.
        return runCatching { adapter.fromJson(json.orEmpty()).orEmpty() }.getOrDefault(emptyList())
    }

    private fun savePending(context: Context, pending: PendingTrailIncident) {
        // Reads the stored list, appends this item at the end and rewrites everything.
        saveAll(context, loadPending(context) + pending)
    }

    // Only the first 20 pending reports are kept.
    private fun saveAll(context: Context, items: List<PendingTrailIncident>) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ITEMS, adapter.toJson(items.take(20)))
            .apply()
    }

    /**
     * A missing icon becomes an empty string.
     */
    private fun IncidentTypeDto.toDomain(): TrailIncidentType {
        return TrailIncidentType(
            slug,
            label,
            icon.orEmpty(),
            expiresDays
        )
    }

    /**
     * Either coordinate missing drops the incident; a missing route id becomes an empty string and
     * missing counts become 0.
     */
    private fun IncidentDto.toDomain(): TrailIncident? {
        val latitude = lat ?: return null
        val longitude = lng ?: return null
        return TrailIncident(
            id,
            routeId?.toString().orEmpty(),
            incidentType,
            label,
            icon.orEmpty(),
            status,
            latitude,
            longitude,
            accuracy,
            distanceTravelled,
            description,
            photo?.url,
            reportedAge,
            lastConfirmedAge,
            confirmationsCount ?: 0,
            resolvedVotesCount ?: 0,
            reliability.orEmpty()
        )
    }

    /**
     * Used only when the types request fails; the fourth value fills expiresDays, as in the DTO
     * mapping above.
     */
    private fun fallbackTypes(): List<TrailIncidentType> = listOf(
        TrailIncidentType("fallen_tree", "Arbre tombe", "!", 30),
        TrailIncidentType("closed_path", "Chemin ferme", "!", 30),
        TrailIncidentType("works", "Travaux", "!", 21),
        TrailIncidentType("flooded", "Inondation / eau", "!", 7),
        TrailIncidentType("mud", "Boue importante", "!", 7),
        TrailIncidentType("danger", "Passage dangereux", "!", 21),
        TrailIncidentType("blocked_access", "Barriere / acces impossible", "!", 30),
        TrailIncidentType("gpx_issue", "Erreur de trace GPX", "!", 60),
        TrailIncidentType("vegetation", "Vegetation importante", "!", 14),
        TrailIncidentType("other", "Autre", "+", 14)
    )
}
