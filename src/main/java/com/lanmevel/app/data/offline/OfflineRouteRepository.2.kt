package com.lanmevel.app.data.offline

import com.lanmevel.app.domain.model.ActivityType
import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.domain.model.RouteGpx
import com.lanmevel.app.domain.model.RouteLocation
import com.lanmevel.app.domain.model.RouteOrigin
import com.lanmevel.app.domain.model.RouteSource
import com.lanmevel.app.domain.model.RouteTime
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Case-insensitive with Locale.ROOT, so stored labels parse the same under any device locale.
 * Unrecognised labels become Unknown.
 */
private fun String.toRouteOrigin(): RouteOrigin = when (lowercase(Locale.ROOT)) {
    "community" -> RouteOrigin.Community
    "opendata" -> RouteOrigin.OpenData
    "chemin_libre" -> RouteOrigin.LanmeVel
    else -> RouteOrigin.Unknown
}

/**
 * Both "other" and any unrecognised label map to Other.
 */
private fun String.toActivityType(): ActivityType = when (lowercase(Locale.ROOT)) {
    "hiking" -> ActivityType.Hiking
    "walking" -> ActivityType.Walking
    "running" -> ActivityType.Running
    "trail" -> ActivityType.Trail
    "gravel" -> ActivityType.Gravel
    "vtt" -> ActivityType.Vtt
    "bikepacking" -> ActivityType.Bikepacking
    else -> ActivityType.Other
}

/**
 * The labels written here must match the parsers above so that toRoute round-trips. schemaVersion
 * is fixed at 1.
 */
internal fun Route.toOfflineMetadata(
    gpxLocalPath: String,
    downloadedAt: Long,
    gpxSha256: String,
    gpxBytes: Long,
): OfflineRouteMetadata = OfflineRouteMetadata(
    schemaVersion = 1,
    routeId = id,
    title = title,
    distanceKm = distanceKm,
    difficulty = difficulty,
    activities = activities.map { it.toStoredLabel() },
    origin = origin.toStoredLabel(),
    verificationStatus = verificationStatus,
    sourceName = source?.name,
    license = source?.license,
    attribution = source?.attribution,
    startLatitude = location.startLatitude,
    startLongitude = location.startLongitude,
    gpxLocalPath = gpxLocalPath,
    downloadedAtMillis = downloadedAt,
    gpxSha256 = gpxSha256,
    gpxBytes = gpxBytes,
)

private fun ActivityType.toStoredLabel(): String = when (this) {
    ActivityType.Hiking -> "hiking"
    ActivityType.Walking -> "walking"
    ActivityType.Running -> "running"
    ActivityType.Trail -> "trail"
    ActivityType.Gravel -> "gravel"
    ActivityType.Vtt -> "vtt"
    ActivityType.Bikepacking -> "bikepacking"
    ActivityType.Other -> "other"
}

private fun RouteOrigin.toStoredLabel(): String = when (this) {
    RouteOrigin.LanmeVel -> "chemin_libre"
    RouteOrigin.Community -> "community"
    RouteOrigin.OpenData -> "opendata"
    RouteOrigin.Unknown -> "unknown"
}

/**
 * Reads the file in buffer-sized chunks, so a large GPX file is never loaded whole. The result is
 * 64 lowercase hex characters.
 */
internal fun File.sha256(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    inputStream().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            // read returns -1 at end of stream.
            if (read <= 0) break
            digest.update(buffer, 0, read)
        }
    }
    // "%02x" keeps leading zeros and prints negative bytes as unsigned, e.g. -1 becomes "ff".
    return digest.digest().joinToString(separator = "") { value ->
        "%02x".format(value)
    }
}

/**
 * A missing key, JSON null or a blank string all give null.
 */
internal fun JSONObject.optNullableString(name: String): String? =
    if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

/**
 * A missing key or JSON null gives null. A non-numeric value gives NaN.
 */
internal fun JSONObject.optNullableDouble(name: String): Double? =
    if (isNull(name)) null else optDouble(name)

/**
 * A null array yields an empty list, and blank entries are dropped.
 */
internal fun JSONArray?.toStringList(): List<String> = buildList {
    if (this@toStringList == null) return@buildList
    for (index in 0 until length()) add(optString(index))
}.filter { it.isNotBlank() }

fun OfflineRouteMetadata.toRoute(): Route {
    // A RouteSource is attached only when at least one of its three fields is non-blank.
    val hasSource = listOf(sourceName, license, attribution).any { !it.isNullOrBlank() }
    // Empty stored activities become [Other], and a blank gpxLocalPath becomes null.
    return Route(
        routeId,
        title,
        null,
        null,
        origin.toRouteOrigin(),
        RouteSource(
            null,
            sourceName,
            license,
            attribution,
            null,
            null,
            null,
            null,
            null,
        ).takeIf { hasSource },
        verificationStatus,
        RouteLocation(
            null,
            null,
            null,
            null,
            "Point de depart hors ligne",
            startLatitude,
            startLongitude,
        ),
        distanceKm,
        null,
        difficulty,
        activities.map { it.toActivityType() }.ifEmpty { listOf(ActivityType.Other) },
        emptyList<RouteTime>(),
        null,
        null,
        RouteGpx(
            true,
            null,
            gpxLocalPath.takeIf { it.isNotBlank() },
            null,
        ),
        null,
        null,
        null,
        null,
        null,
    )
}
