/*
 * Keeps routes on disk so they can be shown without a network. Each route gets its own directory
 * under the app's files dir, holding a GPX file and a JSON metadata file. downloadRoute fetches
 * the GPX and checks that it is XML with a gpx element and usable points. It writes both files as
 * temporaries, moves them into place and rescans the directory. The set of route ids found by that
 * scan is published as a StateFlow, which isOffline and getOfflineRoutes read. init must run
 * before any method that touches the file system, and the top-level helpers convert between Route
 * and the stored metadata labels.
 */
package com.lanmevel.app.data.offline

import android.content.Context
import com.lanmevel.app.data.gpx.GpxParser
import com.lanmevel.app.data.remote.NetworkClient
import com.lanmevel.app.domain.model.Route
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Request
import org.json.JSONTokener
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import com.lanmevel.app.domain.model.ActivityType
import com.lanmevel.app.domain.model.RouteGpx
import com.lanmevel.app.domain.model.RouteLocation
import com.lanmevel.app.domain.model.RouteOrigin
import com.lanmevel.app.domain.model.RouteSource
import com.lanmevel.app.domain.model.RouteTime
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object OfflineRouteRepository {
    private const val SCHEMA_VERSION = 1
    private const val METADATA_FILE = "metadata.json"
    private const val GPX_FILE = "route.gpx"

    /**
     * Held around the context assignment in init and around every call to refreshLocked, so a
     * rescan never overlaps initialization or another rescan.
     */
    private val lock = Any()
    private var appContext: Context? = null
    /**
     * Ids whose directory had both a metadata file and a non-empty GPX at the last rescan; changes
     * on disk show up only after the next refresh.
     */
    private val _offlineRouteIds = MutableStateFlow<Set<String>>(emptySet())

    fun init(context: Context) = synchronized(lock) {
        appContext = context.applicationContext
        refreshLocked()
    }

    fun observeOfflineRoutes(): StateFlow<Set<String>> = _offlineRouteIds.asStateFlow()

    /**
     * Reads only the cached set, not the disk; a rejected id cleans to "" and blank names are
     * filtered out of the set, so it returns false.
     */
    fun isOffline(routeId: String): Boolean = routeId.cleanRouteId() in _offlineRouteIds.value

    fun getOfflineRoute(routeId: String): OfflineRouteMetadata? {
        val id = routeId.cleanRouteId()
        if (id.isBlank()) return null
        val metadataFile = File(routeDir(id), METADATA_FILE)
        val gpxFile = File(routeDir(id), GPX_FILE)
        // Both files must exist and the GPX must be non-empty; unreadable metadata JSON yields
        // null instead of an exception.
        if (!metadataFile.exists() || !gpxFile.exists() || gpxFile.length() == 0L) return null
        return runCatching { OfflineRouteMetadata.fromJson(metadataFile.readText()) }.getOrNull()
    }

    /**
     * Ids whose files vanished or whose metadata fails to parse are dropped by mapNotNull; the
     * sort ignores title case.
     */
    fun getOfflineRoutes(): List<OfflineRouteMetadata> =
        _offlineRouteIds.value.mapNotNull(::getOfflineRoute).sortedBy { it.title.lowercase() }

    fun getOfflineRouteAsRoute(routeId: String): Route? = getOfflineRoute(routeId)?.toRoute()

    fun localGpxFile(routeId: String): File? {
        val id = routeId.cleanRouteId()
        val file = File(routeDir(id), GPX_FILE)
        return file.takeIf { it.exists() && it.length() > 0L }
    }

    /**
     * The GPX size is 0 when the file is missing; map figures come from OfflineMapRepository for
     * the same cleaned id, and temporaryBytes is reported but not added to totalBytes. For
     * example, 40 000 GPX bytes and 2 000 000 tile bytes give totalBytes 2 040 000.
     */
    fun storage(routeId: String): OfflineRouteStorage {
        val id = routeId.cleanRouteId()
        val gpxBytes = File(routeDir(id), GPX_FILE).takeIf { it.exists() }?.length() ?: 0L
        val offlineMap = OfflineMapRepository.storage(id)
        return OfflineRouteStorage(
            gpxBytes = gpxBytes,
            mapBytes = offlineMap.tileBytes,
            totalBytes = gpxBytes + offlineMap.tileBytes,
            mapTileCount = offlineMap.tileCount,
            temporaryBytes = offlineMap.temporaryBytes,
        )
    }

    /**
     * Only routes returned by getOfflineRoutes are summed, so a directory with unreadable metadata
     * adds nothing.
     */
    fun totalStorageBytes(): Long = getOfflineRoutes().sumOf { storage(it.routeId).totalBytes }

    /**
     * Runs on the IO dispatcher, and any exception becomes a failed Result. Existing final files
     * are replaced only after both temporaries have been written.
     */
    suspend fun downloadRoute(route: Route): Result<OfflineRouteMetadata> = withContext(Dispatchers.IO) {
        runCatching {
            val routeId = route.id.cleanRouteId()
            if (routeId.isBlank()) throw OfflineRouteException("Identifiant de parcours absent.")
            val gpxUrl = route.gpx?.downloadUrl?.takeIf { it.isNotBlank() }
                ?: throw OfflineRouteException("Aucun GPX telechargeable pour ce parcours.")

            val dir = routeDir(routeId).apply { mkdirs() }
            val tmpGpx = File(dir, "$GPX_FILE.tmp")
            val tmpMetadata = File(dir, "$METADATA_FILE.tmp")
            val finalGpx = File(dir, GPX_FILE)
            val finalMetadata = File(dir, METADATA_FILE)

            // Removes temporaries left by an interrupted earlier attempt so they cannot be
            // mistaken for this download.
            tmpGpx.delete()
            tmpMetadata.delete()

            val gpxContent = downloadGpx(gpxUrl)
            // Validation happens before anything is written, so a rejected download leaves no
            // temporary files behind.
            validateGpx(gpxContent)
            tmpGpx.writeText(gpxContent, StandardCharsets.UTF_8)

            // The hash and size are taken from the temporary file, which the move turns into
            // finalGpx, so the recorded path is the final one.
            val metadata = route.toOfflineMetadata(
                gpxLocalPath = finalGpx.absolutePath,
                downloadedAt = System.currentTimeMillis(),
                gpxSha256 = tmpGpx.sha256(),
                gpxBytes = tmpGpx.length(),
            )
            tmpMetadata.writeText(metadata.toJson().toString(2), StandardCharsets.UTF_8)

            // The GPX is moved before the metadata. refreshLocked and getOfflineRoute need both
            // files, so a first download becomes visible only once the metadata is in place.
            replaceAtomically(tmpGpx, finalGpx)
            replaceAtomically(tmpMetadata, finalMetadata)

            // Rescans so observers of observeOfflineRoutes receive the new id.
            synchronized(lock) { refreshLocked() }
            metadata
        }.onFailure {
            cleanupTemporary(route.id.cleanRouteId())
        }
    }

    /**
     * A blank or rejected id succeeds without deleting anything; otherwise the whole route
     * directory goes, and the rescan drops the id.
     */
    suspend fun deleteOfflineRoute(routeId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val id = routeId.cleanRouteId()
            if (id.isBlank()) return@runCatching
            routeDir(id).deleteRecursively()
            synchronized(lock) { refreshLocked() }
        }
    }

    /**
     * Blocking call; downloadRoute reaches it on the IO dispatcher. A non-2xx status becomes an
     * IOException carrying the code, and a body sent as a JSON string literal is unwrapped before
     * leading whitespace is trimmed.
     */
    private fun downloadGpx(url: String): String {
        val request = Request.Builder().url(url).build()
        NetworkClient.okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val body = response.body ?: throw IOException("Corps GPX vide")
            return body.string().decodeJsonWrappedGpx().trimStart()
        }
    }

    /**
     * Accepts content only if it starts with '<', GpxParser can parse it, and the pull parser
     * finds a gpx element. An empty point list from GpxParser is still accepted when an rtept
     * element is present.
     */
    private fun validateGpx(content: String) {
        if (content.isBlank()) throw OfflineRouteException("GPX vide.")
        val firstTag = content.trimStart()
        if (!firstTag.startsWith("<")) throw OfflineRouteException("GPX non XML.")
        val points = runCatching {
            GpxParser().parse(ByteArrayInputStream(content.trimStart().toByteArray(StandardCharsets.UTF_8)))
        }.getOrElse { throw OfflineRouteException("GPX XML invalide.") }
        val structure = inspectGpxStructure(content.trimStart())
        if (!structure.hasGpxRoot) throw OfflineRouteException("Racine GPX absente.")
        if (points.isEmpty() && !structure.hasRoutePoint) {
            throw OfflineRouteException("Trace GPX sans point exploitable.")
        }
    }

    /**
     * With namespace awareness on, parser.name is the local name, so a prefixed gpx element also
     * matches. The flags are set by a matching element at any depth, not only at the root.
     */
    private fun inspectGpxStructure(content: String): GpxStructure {
        return try {
            val parser = XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }.newPullParser()
            parser.setInput(ByteArrayInputStream(content.toByteArray(StandardCharsets.UTF_8)), null)
            var hasGpxRoot = false
            var hasRoutePoint = false
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "gpx" -> hasGpxRoot = true
                        "rtept" -> hasRoutePoint = true
                    }
                }
                event = parser.next()
            }
            GpxStructure(hasGpxRoot = hasGpxRoot, hasRoutePoint = hasRoutePoint)
        } catch (_: XmlPullParserException) {
            throw OfflineRouteException("GPX XML invalide.")
        } catch (_: IOException) {
            throw OfflineRouteException("GPX illisible.")
        }
    }

    // Falls back to copy + delete when a rename is not possible.
    private fun replaceAtomically(source: File, destination: File) {
        // The destination is deleted first and a failed delete aborts. If rename then fails, the
        // source is copied over the destination and the source delete result is ignored.
        if (destination.exists() && !destination.delete()) throw IOException("Impossible de remplacer ${destination.name}")
        if (!source.renameTo(destination)) {
            source.copyTo(destination, overwrite = true)
            source.delete()
        }
    }

    private fun cleanupTemporary(routeId: String) {
        if (routeId.isBlank()) return
        val dir = routeDir(routeId)
        File(dir, "$GPX_FILE.tmp").delete()
        File(dir, "$METADATA_FILE.tmp").delete()
    }

    /**
     * The caller must hold lock. A directory name is taken as the route id, and directories
     * missing either file or holding an empty GPX are left out.
     */
    private fun refreshLocked() {
        val root = offlineRoot()
        val ids = root.listFiles()
            .orEmpty()
            .filter { directory ->
                directory.isDirectory &&
                    File(directory, METADATA_FILE).exists() &&
                    File(directory, GPX_FILE).let { gpx -> gpx.exists() && gpx.length() > 0L }
            }
            .map { it.name }
            .filter { it.isNotBlank() }
            .toSet()
        _offlineRouteIds.value = ids
    }

    private fun routeDir(routeId: String): File = File(offlineRoot(), routeId)

    /**
     * mkdirs runs on every call, so the root exists before listFiles; a null listing is still
     * handled by orEmpty.
     */
    private fun offlineRoot(): File {
        val context = requireNotNull(appContext) { "OfflineRouteRepository.init(context) must be called before use." }
        return File(context.filesDir, "offline/routes").apply { mkdirs() }
    }

    private data class GpxStructure(
        val hasGpxRoot: Boolean,
        val hasRoutePoint: Boolean,
    )

    // Unwraps a GPX document delivered as a JSON string literal.
    private fun String.decodeJsonWrappedGpx(): String {
        val trimmed = trimStart()
        /**
         * Only text starting with a quote is treated as JSON, and a token that is not a string
         * keeps the original text. For example, "<gpx/>" in quotes becomes <gpx/>. A malformed
         * literal throws from JSONTokener, and downloadRoute's runCatching catches it.
         */
        if (!trimmed.startsWith("\"")) return this
        return (JSONTokener(trimmed).nextValue() as? String) ?: this
    }

    /**
     * Returns "" for ".", "..", or any id containing a separator, and callers treat "" as absent.
     * The result is therefore empty or a single path segment; for example, " ../x " becomes "".
     */
    private fun String.cleanRouteId(): String {
        val id = trim()
        return if (id == "." || id == ".." || id.contains('/') || id.contains(File.separatorChar)) "" else id
    }
}

/**
 * Reads the labels written by RouteOrigin.toStoredLabel without regard to case; "unknown" and any
 * unrecognised label map to Unknown.
 */
private fun String.toRouteOrigin(): RouteOrigin = when (lowercase(Locale.ROOT)) {
    "community" -> RouteOrigin.Community
    "opendata" -> RouteOrigin.OpenData
    "chemin_libre" -> RouteOrigin.LanmeVel
    else -> RouteOrigin.Unknown
}

/**
 * Reads the labels written by ActivityType.toStoredLabel; "other" and any unrecognised label map
 * to Other.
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
 * Activities and origin are stored as lower-case labels so that toActivityType and toRouteOrigin
 * can read them back.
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
    downloadedAt = downloadedAt,
    gpxSha256 = gpxSha256,
    gpxBytes = gpxBytes,
)

/**
 * Each label must match a branch in String.toActivityType, or the value reads back as Other.
 */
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

/**
 * LanmeVel is stored as "chemin_libre", the label that String.toRouteOrigin maps back to it.
 */
private fun RouteOrigin.toStoredLabel(): String = when (this) {
    RouteOrigin.LanmeVel -> "chemin_libre"
    RouteOrigin.Community -> "community"
    RouteOrigin.OpenData -> "opendata"
    RouteOrigin.Unknown -> "unknown"
}

/**
 * Streams the file in buffer-sized chunks, so large GPX files are never held in memory whole; the
 * result is 64 lower-case hex characters.
 */
internal fun File.sha256(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    inputStream().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            // read returns -1 at end of stream, which ends the loop.
            if (read <= 0) break
            digest.update(buffer, 0, read)
        }
    }
    // A negative byte formats as its unsigned value, so -1 becomes "ff" and every byte gives
    // exactly two characters.
    return digest.digest().joinToString(separator = "") { value ->
        "%02x".format(value)
    }
}

/**
 * Returns null for a missing key, a JSON null or a blank string.
 */
internal fun JSONObject.optNullableString(name: String): String? =
    if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

/**
 * A missing key or JSON null gives null; a non-numeric value comes back as NaN from optDouble.
 */
internal fun JSONObject.optNullableDouble(name: String): Double? =
    if (isNull(name)) null else optDouble(name)

/**
 * A null array gives an empty list, and blank entries are removed after reading.
 */
internal fun JSONArray?.toStringList(): List<String> = buildList {
    if (this@toStringList == null) return@buildList
    for (index in 0 until length()) add(optString(index))
}.filter { it.isNotBlank() }

/**
 * Arguments are positional, so their order must follow the Route constructor. A source is built
 * only when at least one of its three fields is non-blank, and an empty activity list becomes
 * Other. The GPX is flagged true with the local path, or null if that path is blank.
 */
fun OfflineRouteMetadata.toRoute(): Route {
    val hasSource = listOf(sourceName, license, attribution).any { !it.isNullOrBlank() }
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
