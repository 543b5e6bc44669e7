/*
 * Plans, downloads, checks and deletes the map tiles kept for one route under the app's files
 * directory. Every public call except metadata and tileFile first rebuilds a plan from the route's
 * local GPX file. The track bounds are widened by 750 m and cut into Web Mercator tiles for zooms
 * 12 to 15. downloadMap fetches each missing tile into a .tmp file, checks that it decodes as an
 * image, moves it into place, and then writes map_metadata.json, while progress and storage
 * inspect what is already on disk. init must run before any call that resolves a route directory,
 * because every path hangs off the stored application context.
 */
package com.lanmevel.app.data.offline

import com.lanmevel.app.domain.model.GpxBounds
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan
import android.content.Context
import android.graphics.BitmapFactory
import com.lanmevel.app.BuildConfig
import com.lanmevel.app.data.gpx.GpxParser
import com.lanmevel.app.data.remote.NetworkClient
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Request

// Grows the bounds by the given margin in meters (about 111,320 m per degree of latitude).
private fun GpxBounds?.expand(meters: Double): GpxBounds? {
    // Null bounds stay null, and createPlan turns that into its "no usable zone" error.
    if (this == null) return null
    val latMargin = meters / 111_320.0
    val centerLat = (maxLatitude + minLatitude) / 2.0
    // The longitude margin grows with latitude because meridians converge, and the cosine is
    // floored at 0.2 so this margin is at most five times the latitude one; for 750 m at a 45°
    // center, latMargin is about 0.00674° and lonMargin about 0.00953°.
    val lonMargin = meters / (111_320.0 * cos(Math.toRadians(centerLat)).coerceAtLeast(0.2))
    // Results are clamped to ±85° latitude and ±180° longitude, the range latLonToTile works in.
    return GpxBounds(
        minLatitude = (minLatitude - latMargin).coerceAtLeast(-85.0),
        maxLatitude = (maxLatitude + latMargin).coerceAtMost(85.0),
        minLongitude = (minLongitude - lonMargin).coerceAtLeast(-180.0),
        maxLongitude = (maxLongitude + lonMargin).coerceAtMost(180.0)
    )
}

// Web Mercator tile containing the coordinate at the given zoom level.
private fun latLonToTile(latitude: Double, longitude: Double, zoom: Int): TilePoint {
    val latitudeRad = Math.toRadians(latitude.coerceIn(-85.0, 85.0))
    // n is the tile count per axis: 4096 at zoom 12 and 32768 at zoom 15.
    val n = 1 shl zoom
    // Longitude 0 at zoom 12 gives x = 2048; longitude 180 would give n, so the clamp keeps it at
    // n - 1.
    val x = floor((longitude + 180.0) / 360.0 * n).toInt().coerceIn(0, n - 1)
    // Tile y grows southward: latitude 0 gives ln(1) = 0 and y = n/2 (2048 at zoom 12), and
    // northern latitudes give smaller y.
    val y = floor((1.0 - ln(tan(latitudeRad) + 1.0 / cos(latitudeRad)) / PI) / 2.0 * n).toInt().coerceIn(0, n - 1)
    return TilePoint(x, y)
}

private data class TilePoint(val x: Int, val y: Int)

object OfflineMapRepository {
    /**
     * Set only by init, and routeDir throws until it is set.
     */
    private var appContext: Context? = null
    private const val MIN_ZOOM = 12
    private const val MAX_ZOOM = 15
    /**
     * Cap on planned tiles that downloadMap accepts; at 25,000 estimated bytes each, 350 tiles
     * come to 8,750,000 bytes.
     */
    private const val MAX_TILES = 350
    private const val MAX_BYTES = 50L * 1024L * 1024L
    private const val ESTIMATED_TILE_BYTES = 25_000L
    private const val MARGIN_METERS = 750.0
    private const val TILE_SOURCE = "osm-mapnik"
    /**
     * The lanmevel.tiles.url system property replaces the base URL, and "%d/%d/%d.png" is appended
     * directly, so the value must end with a slash.
     */
    private val TILE_URL = System.getProperty("lanmevel.tiles.url")?.plus("%d/%d/%d.png") ?: "https://tile.openstreetmap.org/%d/%d/%d.png"
    private const val MAP_METADATA_FILE = "map_metadata.json"
    private const val TILE_ROOT = "tiles"

    fun init(context: Context) {
        // Keeps the application context rather than the context the caller passed.
        appContext = context.applicationContext
    }

    fun metadata(routeId: String): OfflineMapMetadata? {
        val file = File(routeDir(routeId), MAP_METADATA_FILE)
        // Returns null both when no metadata was written and when the file fails to parse.
        if (!file.exists()) return null
        return runCatching { OfflineMapMetadata.fromJson(file.readText()) }.getOrNull()
    }

    fun tileFile(routeId: String, zoom: Int, x: Int, y: Int): File =
        File(routeDir(routeId), "$TILE_ROOT/$zoom/$x/$y.png")

    fun storage(routeId: String): OfflineMapStorage {
        // Only .png files count as tiles, leftover .tmp files are summed separately, and other
        // files are ignored.
        val root = File(routeDir(routeId.cleanRouteId()), TILE_ROOT)
        val files = root.walkTopDown().filter { it.isFile }.toList()
        val tileBytes = files.filter { it.extension.equals("png", ignoreCase = true) }.sumOf { it.length() }
        val tileCount = files.count { it.extension.equals("png", ignoreCase = true) }
        val temporaryBytes = files.filter { it.name.endsWith(".tmp") }.sumOf { it.length() }
        return OfflineMapStorage(tileBytes, tileCount, temporaryBytes)
    }

    fun progress(routeId: String): OfflineMapProgress? {
        val cleanRouteId = routeId.cleanRouteId()
        return runCatching {
            // The plan is rebuilt from the GPX each time, so a blank id, a missing GPX file or an
            // unusable track makes the whole result null instead of throwing.
            val plan = createPlan(cleanRouteId)
            // A tile counts only if its file decodes as an image, so truncated or corrupt files
            // show up as missing.
            val existing = plan.tiles.filter { tile ->
                isValidTileFile(tileFile(cleanRouteId, tile.zoom, tile.x, tile.y))
            }
            val downloadedBytes = existing.sumOf { tile ->
                tileFile(cleanRouteId, tile.zoom, tile.x, tile.y).length()
            }
            OfflineMapProgress(
                routeId = cleanRouteId,
                expectedTiles = plan.tiles.size,
                validTiles = existing.size,
                missingTiles = plan.tiles.size - existing.size,
                tileBytes = downloadedBytes,
                estimatedBytes = plan.estimate.estimatedBytes,
                status = when {
                    // Each zoom contributes at least one tile, so the plan is never empty; for
                    // example, 80 valid tiles out of 120 planned gives 40 missing and PARTIAL.
                    existing.isEmpty() -> OfflineMapDownloadStatus.NOT_DOWNLOADED
                    existing.size == plan.tiles.size -> OfflineMapDownloadStatus.AVAILABLE
                    else -> OfflineMapDownloadStatus.PARTIAL
                },
            )
        }.getOrNull()
    }

    /**
     * Removes .tmp files left by interrupted downloads, and any failure comes back inside the
     * Result.
     */
    suspend fun cleanupTemporaryTiles(routeId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { cleanupTemps(routeId.cleanRouteId()) }
    }

    /**
     * Builds only the plan, with no network access.
     */
    suspend fun estimate(routeId: String): Result<OfflineMapEstimate> = withContext(Dispatchers.IO) {
        runCatching {
            createPlan(routeId.cleanRouteId()).estimate
        }
    }

    suspend fun downloadMap(routeId: String): Result<OfflineMapMetadata> = withContext(Dispatchers.IO) {
        val cleanRouteId = routeId.cleanRouteId()
        runCatching {
            val plan = createPlan(cleanRouteId)
            // Both limits are checked before any request is made, so an oversized zone writes
            // nothing.
            if (plan.estimate.tileCount > MAX_TILES || plan.estimate.estimatedBytes > MAX_BYTES) {
                throw OfflineMapException("Zone trop grande pour le telechargement hors ligne.")
            }
            // Free space must be at least twice the estimate: 200 tiles estimate 5,000,000 bytes,
            // so 10,000,000 usable bytes are needed.
            if (availableBytes() < plan.estimate.estimatedBytes * 2) {
                throw OfflineMapException("Stockage insuffisant pour telecharger la carte.")
            }
            var downloaded = 0
            var bytes = 0L
            plan.tiles.forEach { tile ->
                ensureActive()
                val destination = tileFile(cleanRouteId, tile.zoom, tile.x, tile.y)
                // Tiles already valid on disk are kept and counted, so running the download again
                // resumes a partial one.
                if (isValidTileFile(destination)) {
                    downloaded += 1
                    bytes += destination.length()
                    return@forEach
                }
                // Any file still at the destination here failed validation, so it is removed
                // before the tile is fetched again.
                destination.delete()
                destination.parentFile?.mkdirs()
                // The .tmp file sits next to its destination, and any stale copy is cleared before
                // the new download.
                val temporary = File(destination.parentFile, "${destination.name}.tmp").apply { delete() }
                downloadTile(tile, temporary)
                // A failing tile throws and ends the whole loop, but tiles already moved into
                // place stay for the next attempt.
                if (!isValidTileFile(temporary)) throw IOException("Tuile invalide")
                replaceAtomically(temporary, destination)
                downloaded += 1
                bytes += destination.length()
            }
            // Temporary files are removed on success too, before the metadata is written.
            cleanupTemps(cleanRouteId)
            OfflineMapMetadata(
                mapOffline = downloaded == plan.tiles.size,
                tileCount = downloaded,
                tileBytes = bytes,
                minZoom = MIN_ZOOM,
                maxZoom = MAX_ZOOM,
                bbox = plan.estimate.bbox,
                downloadedAt = System.currentTimeMillis(),
                tileSource = TILE_SOURCE,
            ).also { metadata ->
                File(routeDir(cleanRouteId), MAP_METADATA_FILE)
                    .writeText(metadata.toJson().toString(2), Charsets.UTF_8)
            }
        }.onFailure { error ->
            cleanupTemps(cleanRouteId)
            // Cancellation is propagated instead of being reported as a failed download.
            if (error is CancellationException) throw error
        }
    }

    suspend fun deleteMap(routeId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val directory = routeDir(routeId.cleanRouteId())
            // Removes the tiles and the metadata but leaves the route directory itself.
            File(directory, TILE_ROOT).deleteRecursively()
            File(directory, MAP_METADATA_FILE).delete()
            Unit
        }
    }

    private fun createPlan(routeId: String): OfflineMapPlan {
        // These errors are OfflineMapException, which the runCatching callers turn into failed
        // Results.
        if (routeId.isBlank()) throw OfflineMapException("Identifiant de parcours absent.")
        val gpxFile = OfflineRouteRepository.localGpxFile(routeId)
            ?: throw OfflineMapException("GPX hors ligne requis avant la carte.")
        val points = GpxParser().parse(gpxFile.inputStream())
        val bbox = GpxBounds.from(points).expand(MARGIN_METERS)
            ?: throw OfflineMapException("Trace GPX sans zone exploitable.")
        val tiles = mutableListOf<OfflineTile>()
        for (zoom in MIN_ZOOM..MAX_ZOOM) {
            // The north-west corner gives the smallest x and y and the south-east corner the
            // largest, because tile y increases southward; min and max still put them in order.
            val minTile = latLonToTile(bbox.maxLatitude, bbox.minLongitude, zoom)
            val maxTile = latLonToTile(bbox.minLatitude, bbox.maxLongitude, zoom)
            for (x in min(minTile.x, maxTile.x)..max(minTile.x, maxTile.x)) {
                // The ranges are inclusive, so a zoom whose box fits in one tile still adds one
                // entry, and the count grows about fourfold with each zoom step.
                for (y in min(minTile.y, maxTile.y)..max(minTile.y, maxTile.y)) tiles += OfflineTile(zoom, x, y)
            }
        }
        val estimate = OfflineMapEstimate(
            routeId = routeId,
            tileCount = tiles.size,
            estimatedBytes = tiles.size * ESTIMATED_TILE_BYTES,
            minZoom = MIN_ZOOM,
            maxZoom = MAX_ZOOM,
            bbox = bbox,
        )
        return OfflineMapPlan(estimate, tiles)
    }

    private suspend fun downloadTile(tile: OfflineTile, destination: File) {
        val request = Request.Builder()
            .url(TILE_URL.format(Locale.US, tile.zoom, tile.x, tile.y))
            .header("User-Agent", "LanmeVelAndroid/${BuildConfig.VERSION_NAME} (offline-maps.example)")
            .header("Accept", "image/png")
            .build()
        val call = NetworkClient.okHttpClient.newCall(request)
        // Abort the blocking HTTP call when the coroutine gets cancelled.
        val cancellation = coroutineContext[Job]?.invokeOnCompletion { cause ->
            if (cause is CancellationException) call.cancel()
        }
        try {
            // A non-2xx code or a missing body throws IOException, which fails the whole download.
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("Tuile HTTP ${response.code}")
                val body = response.body ?: throw IOException("Tuile vide")
                destination.outputStream().use { output -> body.byteStream().copyTo(output) }
            }
        } finally {
            // Removes the completion handler from the Job whether the call succeeded or threw.
            cancellation?.dispose()
        }
        // A cancellation that arrives during the copy throws here, so the written file is never
        // validated or moved into place.
        coroutineContext.ensureActive()
        // A body that wrote zero bytes counts as an empty tile.
        if (destination.length() == 0L) throw IOException("Tuile vide")
    }

    private fun isValidTileFile(file: File): Boolean {
        if (!file.exists() || file.length() <= 0L) return false
        // inJustDecodeBounds makes BitmapFactory read only the image header, so no pixels are
        // decoded; unreadable data leaves the width and height non-positive.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        return bounds.outWidth > 0 && bounds.outHeight > 0
    }

    private fun replaceAtomically(source: File, destination: File) {
        // If the old destination cannot be deleted, the tile fails with IOException.
        if (destination.exists() && !destination.delete()) {
            throw IOException("Impossible de remplacer une tuile.")
        }
        // When the rename fails, the temporary content is copied over the destination and the .tmp
        // file is then deleted.
        if (!source.renameTo(destination)) {
            source.copyTo(destination, overwrite = true)
            source.delete()
        }
    }

    private fun cleanupTemps(routeId: String) {
        // Deletes every .tmp file at any depth under the route's tile tree.
        File(routeDir(routeId), TILE_ROOT).walkTopDown()
            .filter { it.name.endsWith(".tmp") }
            .forEach { it.delete() }
    }

    private fun availableBytes(): Long =
        routeDir("_space_check").parentFile?.usableSpace ?: Long.MAX_VALUE

    private fun routeDir(routeId: String): File {
        val context = appContext ?: throw IllegalArgumentException(
            "OfflineMapRepository.init(context) must be called before use.",
        )
        // Creates the directory on every call, so read-only callers such as metadata and storage
        // create it too.
        return File(context.filesDir, "offline/routes/$routeId").apply { mkdirs() }
    }

    /**
     * Only surrounding whitespace is removed, and the id is otherwise used unchanged as a path
     * segment.
     */
    private fun String.cleanRouteId(): String = trim()
}
