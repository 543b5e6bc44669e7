/*
 * Loads a route's GPX trace as a GpxTrack, using a route and GPX file from OfflineRouteRepository
 * when it returns them and otherwise RouteRepository plus a cached download. getTrack runs on the
 * IO dispatcher, checks the route's GPX descriptor, downloads only when the chosen file is missing
 * or empty, then parses it. Every failure comes back as a Result failure of one of three GPX
 * exception kinds.
 */
package com.lanmevel.app.data.repository

import android.content.Context
import com.lanmevel.app.data.gpx.GpxParser
import com.lanmevel.app.data.offline.OfflineRouteRepository
import com.lanmevel.app.data.remote.NetworkClient
import com.lanmevel.app.domain.model.GpxTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONTokener
import java.io.File
import java.io.IOException

class GpxTrackRepository(
    context: Context,
    private val routeRepository: RouteRepository = RouteRepositoryProvider.production,
    private val parser: GpxParser = GpxParser()
) {
    private val cacheDir = File(context.cacheDir, "gpx-tracks").apply { mkdirs() }

    /**
     * OfflineRouteRepository must be initialised before getTrack queries it.
     */
    init {
        OfflineRouteRepository.init(context.applicationContext)
    }

    suspend fun getTrack(routeId: String): Result<GpxTrack> = withContext(Dispatchers.IO) {
        runCatching {
            val route = OfflineRouteRepository.getOfflineRouteAsRoute(routeId)
                ?: routeRepository.getRoute(routeId).getOrThrow()
            val gpx = route.gpx
            val downloadUrl = gpx?.downloadUrl
            if (gpx == null || gpx.available.not() || downloadUrl.isNullOrBlank()) {
                throw GpxUnavailableException("Aucune trace disponible.")
            }
            // Use offline GPX file if available, otherwise use cache
            val file = OfflineRouteRepository.localGpxFile(routeId) 
                ?: cacheFile(routeId, gpx.attachmentId, downloadUrl)
            // A zero-length file is treated as missing, so an empty earlier write is downloaded
            // again.
            if (file.exists().not() || file.length() == 0L) {
                download(downloadUrl, file)
            }
            val points = file.inputStream().use(parser::parse)
            // Fewer than two points cannot form a trace; the file is removed so it is not reused
            // as is.
            if (points.size < 2) {
                file.delete()
                throw GpxInvalidException("Trace GPX invalide ou vide.")
            }
            GpxTrack(routeId = route.id, sourceUrl = downloadUrl, attachmentId = gpx.attachmentId, points = points)
        }.recoverCatching { error ->
            when {
                // The repository's own exceptions pass through unchanged instead of being remapped
                // to the generic message.
                error is GpxUnavailableException || error is GpxInvalidException -> throw error
                error is IOException || error is RouteNetworkException -> {
                    throw GpxNetworkException("Connexion impossible. Verifie le reseau.")
                }
                else -> throw GpxInvalidException("Erreur de chargement de la trace.")
            }
        }
    }

    private fun cacheFile(routeId: String, attachmentId: Int?, downloadUrl: String): File {
        // A negative hash such as -1 becomes 4294967295 via toUInt, so the name never contains a
        // minus sign.
        val stableName = attachmentId?.toString() ?: downloadUrl.hashCode().toUInt().toString()
        return File(cacheDir, "route-$routeId-gpx-$stableName.gpx")
    }

    private fun download(downloadUrl: String, destination: File) {
        val request = Request.Builder().url(downloadUrl).build()
        NetworkClient.okHttpClient.newCall(request).execute().use { response ->
            if (response.isSuccessful.not()) throw IOException("HTTP ${response.code}")
            val body = response.body?.string() ?: throw IOException("Empty GPX body")
            // The body goes to a temporary file first, so a failed write never leaves a partial
            // file under the final name.
            val tempFile = File(destination.parentFile, "${destination.name}.tmp")
            tempFile.writeBytes(decodeJsonWrappedGpx(body).toByteArray())
            // If renaming fails, copying with overwrite still replaces the destination.
            if (tempFile.renameTo(destination).not()) {
                tempFile.copyTo(destination, overwrite = true)
                tempFile.delete()
            }
        }
    }

    /**
     * A body starting with a quote is read as a JSON string literal and unescaped; any other body
     * is returned unchanged.
     */
    private fun decodeJsonWrappedGpx(value: String) =
        value.trimStart()
            .takeIf { it.startsWith("\"") }
            ?.let { JSONTokener(it).nextValue() as? String }
            ?: value
}
