/*
 * Fetches routes and map markers from the remote route API, converts the returned DTOs into domain
 * models and reports the outcome as a Result. Each public call runs its body through apiResult,
 * which moves the work to the IO dispatcher and turns any thrown error into a
 * RouteNetworkException or RouteDataException. The mappers drop records that lack a usable id or
 * title, and drop map points that lack coordinates. Optional parts such as images, videos and
 * source details become null when empty. getRouteMap also keeps the Boisvinet marker at the head
 * of the list, fetching its route separately when the map response lacks it.
 */
package com.lanmevel.app.data.repository

import com.lanmevel.app.data.remote.RouteApi
import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.domain.model.RouteMapBounds
import com.lanmevel.app.domain.model.RouteMapPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.lanmevel.app.data.remote.RouteDto
import com.lanmevel.app.data.remote.RouteGpxDto
import com.lanmevel.app.data.remote.RouteImageDto
import com.lanmevel.app.data.remote.RouteLocationDto
import com.lanmevel.app.data.remote.RouteMapPointDto
import com.lanmevel.app.data.remote.RouteTimeDto
import com.lanmevel.app.data.remote.RouteVideoDto
import com.lanmevel.app.data.remote.TerrainReliabilityDto
import com.lanmevel.app.domain.model.ActivityType
import com.lanmevel.app.domain.model.RouteGpx
import com.lanmevel.app.domain.model.RouteImage
import com.lanmevel.app.domain.model.RouteLocation
import com.lanmevel.app.domain.model.RouteOrigin
import com.lanmevel.app.domain.model.RouteSource
import com.lanmevel.app.domain.model.RouteTime
import com.lanmevel.app.domain.model.RouteVideo
import com.lanmevel.app.domain.model.TerrainReliability
import java.io.IOException
import java.net.SocketTimeoutException
import retrofit2.HttpException

/**
 * Keeps no cache or other state besides the API, so every call goes to the network.
 */
class ProductionRouteRepository(
    private val routeApi: RouteApi
) : RouteRepository {

    /**
     * Page 1 supplies totalPages, then pages 2..totalPages are fetched one after another. With
     * totalPages 3 that makes three requests of up to 100 items each. A null count is treated as
     * 1, and 0 or 1 gives an empty range, so only the first page is read. If any page throws, the
     * whole call fails and pages already read are discarded.
     */
    override suspend fun getRoutes(): Result<List<Route>> = apiResult {
        val firstPage = routeApi.getRoutes(page = 1, perPage = ROUTES_PER_PAGE)
        val dtos = buildList {
            addAll(firstPage.items.orEmpty())
            val totalPages = firstPage.totalPages ?: 1
            for (page in 2..totalPages) {
                addAll(routeApi.getRoutes(page = page, perPage = ROUTES_PER_PAGE).items.orEmpty())
            }
        }

        // DTOs without an id or a non-blank title are dropped silently, so the list can be shorter
        // than what the server sent.
        dtos.mapNotNull { dto -> dto.toDomainOrNull() }
    }

    /**
     * A DTO that maps to null becomes a RouteDataException, which toRouteException passes through
     * unchanged so this message reaches the caller.
     */
    override suspend fun getRoute(routeId: String): Result<Route> = apiResult {
        routeApi.getRoute(routeId).toDomainOrNull()
            ?: throw RouteDataException("Parcours introuvable ou incomplet.")
    }

    /**
     * Null bounds send a null bbox, and the request is capped at ROUTE_MAP_MAX_ITEMS points.
     */
    override suspend fun getRouteMap(bounds: RouteMapBounds?): Result<List<RouteMapPoint>> = apiResult {
        val points = routeApi.getRouteMap(
            bbox = bounds?.toBboxQuery(),
            maxItems = ROUTE_MAP_MAX_ITEMS,
            envelope = 1
        ).items.orEmpty().mapNotNull { dto -> dto.toDomainOrNull() }

        // Le Boisvinet est toujours présent dans la carte.
        // S'il manque dans la réponse, on récupère son parcours et on l'ajoute en tête.
        withProtectedBoisvinetMarker(points)
    }

    /**
     * When the list already holds a match, the first match moves to the front and every other
     * match is removed. For example, [A, "Boisvinet Nord" (id 12), B, id 250] becomes ["Boisvinet
     * Nord", A, B].
     */
    private suspend fun withProtectedBoisvinetMarker(points: List<RouteMapPoint>): List<RouteMapPoint> {
        val existing = points.firstOrNull { it.isProtectedBoisvinet() }
        if (existing != null) {
            return listOf(existing) + points.filterNot { it.isProtectedBoisvinet() }
        }

        // Otherwise route 250 is fetched on its own, whatever the requested bounds. A failed
        // request, an invalid DTO or a route without start coordinates all fall back to the
        // unchanged list, so this marker never makes the map call fail.
        return runCatching {
            routeApi.getRoute(PROTECTED_BOISVINET_ROUTE_ID)
        }.getOrNull()?.toDomainOrNull()?.toMapPointOrNull()?.let { boisvinet ->
            listOf(boisvinet) + points
        } ?: points
    }

    /**
     * recoverCatching turns the exception thrown in its lambda into the new failure, so a failed
     * Result always carries the mapped exception rather than the raw one.
     */
    private suspend fun <T> apiResult(block: suspend () -> T): Result<T> = withContext(Dispatchers.IO) {
        runCatching {
            block()
        }.recoverCatching { error -> throw error.toRouteException() }
    }
}

/**
 * Sent as perPage on every page request in getRoutes.
 */
private const val ROUTES_PER_PAGE = 100
private const val ROUTE_MAP_MAX_ITEMS = 500
/**
 * Compared with RouteMapPoint.routeId and used to fetch the marker's route when it is missing.
 */
private const val PROTECTED_BOISVINET_ROUTE_ID = "250"

/**
 * SocketTimeoutException is a subclass of IOException, so its branch must come first or timeouts
 * would get the generic connection message. An HTTP 404 gives "Parcours introuvable.", and any
 * other code, such as 500, gives "Erreur serveur 500.". Any other throwable becomes the generic
 * invalid-response error.
 */
private fun Throwable.toRouteException(): Throwable{
    return when (this) {
        is SocketTimeoutException -> RouteNetworkException("Le serveur met trop de temps a repondre.")
        is IOException -> RouteNetworkException("Connexion impossible. Verifie le reseau.")
        is HttpException -> {
            if (code() == 404) RouteNetworkException("Parcours introuvable.")
            else RouteNetworkException("Erreur serveur ${code()}.")
        }
        is RouteDataException -> this
        else -> RouteDataException("Reponse API invalide.")
    }
}

/**
 * The id comes from apiId when it is non-blank, otherwise from the numeric id as a string, so
 * apiId "" with id 42 gives "42". With neither, or with a blank title, the route is rejected.
 * warnings is always null, advice comes from excerpt and highlights from description.
 */
private fun RouteDto.toDomainOrNull(): Route? {
    val safeId = apiId?.takeIf { it.isNotBlank() } ?: id?.toString() ?: return null
    val safeTitle = title?.takeIf { it.isNotBlank() } ?: return null

    return Route(
        id = safeId,
        title = safeTitle,
        slug = slug,
        url = url,
        origin = origin.toRouteOrigin(),
        source = toRouteSource(),
        verificationStatus = verificationStatus,
        location = location.toDomain(),
        distanceKm = distanceKm,
        elevationGainMeters = elevationGainMeters,
        difficulty = difficulty,
        activities = activities.orEmpty().map { it.toActivityType() },
        times = times.orEmpty().map { it.toDomain() },
        image = coverImage?.toDomain(),
        video = video?.toDomain(),
        gpx = gpx?.toDomain(),
        terrainReliability = terrainReliabilityDetail?.toDomain(),
        terrain = terrain,
        advice = excerpt,
        warnings = null,
        highlights = description,
    )
}

/**
 * Copies each field as is, except that null reasons become an empty list.
 */
private fun TerrainReliabilityDto.toDomain(): TerrainReliability {
    return TerrainReliability(
        status = terrainStatus,
        statusLabel = terrainStatusLabel,
        score = terrainReliability,
        scoreLabel = terrainReliabilityLabel,
        lastVerifiedAt = lastVerifiedAt,
        lastVerifiedLabel = lastVerifiedLabel,
        verifiedCoverage = verifiedCoverage,
        activeIncidentsCount = activeIncidentsCount,
        blockingIncidentsCount = blockingIncidentsCount,
        recentMembersCount = recentMembersCount,
        reasons = reasons.orEmpty(),
        disclaimer = disclaimer,
    )
}

/**
 * Follows the same id and title rules as for routes, and also requires both coordinates. Only null
 * is rejected, so a latitude of 0.0 is kept.
 */
private fun RouteMapPointDto.toDomainOrNull(): RouteMapPoint? {
    val safeId = apiId?.takeIf { it.isNotBlank() } ?: id?.toString() ?: return null
    val safeTitle = title?.takeIf { it.isNotBlank() } ?: return null
    val safeLat = lat ?: return null
    val safeLng = lng ?: return null

    return RouteMapPoint(
        routeId = safeId,
        title = safeTitle,
        latitude = safeLat,
        longitude = safeLng,
        origin = origin.toRouteOrigin(),
        source = toRouteSource(),
        verificationStatus = verificationStatus,
        difficulty = difficulty,
        activities = activities.orEmpty().map { it.toActivityType() },
        thumbnailUrl = thumbnailUrl,
    )
}

/**
 * Places the marker at the route's start coordinates and uses the cover image URL as its
 * thumbnail. If either coordinate is missing, no marker can be built.
 */
private fun Route.toMapPointOrNull(): RouteMapPoint? {
    val routeLatitude = location.startLatitude ?: return null
    val routeLongitude = location.startLongitude ?: return null

    return RouteMapPoint(
        routeId = id,
        title = title,
        latitude = routeLatitude,
        longitude = routeLongitude,
        origin = origin,
        source = source,
        verificationStatus = verificationStatus,
        difficulty = difficulty,
        activities = activities,
        thumbnailUrl = image?.url,
    )
}

/**
 * Any point whose title contains "Boisvinet" in any letter case counts, not only the one with id
 * 250.
 */
private fun RouteMapPoint.isProtectedBoisvinet(): Boolean {
    return routeId == PROTECTED_BOISVINET_ROUTE_ID || title.contains("Boisvinet", ignoreCase = true)
}

/**
 * Accepts a null receiver and then returns a RouteLocation whose fields are all null, never a null
 * location.
 */
private fun RouteLocationDto?.toDomain(): RouteLocation {
    return RouteLocation(
        city = this?.city,
        department = this?.department,
        region = this?.region,
        country = this?.country,
        startLabel = this?.startLabel,
        startLatitude = this?.startLatitude,
        startLongitude = this?.startLongitude,
    )
}

private fun RouteTimeDto.toDomain(): RouteTime {
    return RouteTime(
        activity = activity.toActivityType(),
        minutes = minutes,
        label = label,
        type = type,
        sourceLabel = sourceLabel,
    )
}

/**
 * A null or blank URL yields no image at all, so Route.image becomes null.
 */
private fun RouteImageDto.toDomain(): RouteImage? {
    val safeUrl = url?.takeIf { it.isNotBlank() } ?: return null
    return RouteImage(
        attachmentId = attachmentId,
        url = safeUrl,
        width = width,
        height = height,
        alt = alt,
    )
}

/**
 * A null available flag counts as false.
 */
private fun RouteGpxDto.toDomain(): RouteGpx {
    return RouteGpx(
        available = available == true,
        attachmentId = attachmentId,
        downloadUrl = downloadUrl,
        geometryUrl = geometryUrl,
    )
}

/**
 * One non-blank url or youtubeId is enough to keep the video, so the other may still be null or
 * blank.
 */
private fun RouteVideoDto.toDomain(): RouteVideo? {
    if (url.isNullOrBlank() && youtubeId.isNullOrBlank()) return null

    return RouteVideo(
        provider = provider,
        youtubeId = youtubeId,
        url = url,
        thumbnailUrl = thumbnailUrl,
    )
}

/**
 * Trims and lowercases before matching, so " Community " maps to Community. A null or unrecognised
 * value gives Unknown.
 */
private fun String?.toRouteOrigin(): RouteOrigin {
    return when (this?.trim()?.lowercase()) {
        "chemin-libre", "chemin_libre", "lanmevel" -> RouteOrigin.LanmeVel
        "community" -> RouteOrigin.Community
        "open-data", "open_data", "opendata" -> RouteOrigin.OpenData
        else -> RouteOrigin.Unknown
    }
}

/**
 * Passes the same nine fields as the map point version to the shared routeSource builder.
 */
private fun RouteDto.toRouteSource(): RouteSource? {
    return routeSource(
        key = source,
        sourceName = sourceName,
        license = license,
        attribution = attribution,
        sourceUrl = sourceUrl,
        sourceId = sourceId,
        sourceType = sourceType,
        sourceUpdatedAt = sourceUpdatedAt,
        syncedAt = syncedAt,
    )
}

private fun RouteMapPointDto.toRouteSource(): RouteSource? {
    return routeSource(
        key = source,
        sourceName = sourceName,
        license = license,
        attribution = attribution,
        sourceUrl = sourceUrl,
        sourceId = sourceId,
        sourceType = sourceType,
        sourceUpdatedAt = sourceUpdatedAt,
        syncedAt = syncedAt,
    )
}

/**
 * Each value is trimmed and blank becomes null. Name, license and attribution fall back to
 * defaults looked up from the key. For example, key " OSM " alone gives key "OSM", name
 * "OpenStreetMap", license "ODbL" and the OpenStreetMap attribution. An unknown key keeps only
 * itself. Null is returned only when all nine results are null.
 */
private fun routeSource(
    key: String?,
    sourceName: String?,
    license: String?,
    attribution: String?,
    sourceUrl: String?,
    sourceId: String?,
    sourceType: String?,
    sourceUpdatedAt: String?,
    syncedAt: String?,
): RouteSource? {
    val safeKey = key?.trim()?.takeIf { it.isNotBlank() }
    val safeName = sourceName?.trim()?.takeIf { it.isNotBlank() } ?: safeKey?.defaultSourceName()
    val safeLicense = license?.trim()?.takeIf { it.isNotBlank() } ?: safeKey?.defaultSourceLicense()
    val safeAttribution = attribution?.trim()?.takeIf { it.isNotBlank() } ?: safeKey?.defaultSourceAttribution()
    val safeUrl = sourceUrl?.trim()?.takeIf { it.isNotBlank() }
    val safeSourceId = sourceId?.trim()?.takeIf { it.isNotBlank() }
    val safeSourceType = sourceType?.trim()?.takeIf { it.isNotBlank() }
    val safeUpdatedAt = sourceUpdatedAt?.trim()?.takeIf { it.isNotBlank() }
    val safeSyncedAt = syncedAt?.trim()?.takeIf { it.isNotBlank() }

    if (
        safeKey == null &&
        safeName == null &&
        safeLicense == null &&
        safeAttribution == null &&
        safeUrl == null &&
        safeSourceId == null &&
        safeSourceType == null &&
        safeUpdatedAt == null &&
        safeSyncedAt == null
    ) return null

    return RouteSource(
        key = safeKey,
        name = safeName,
        license = safeLicense,
        attribution = safeAttribution,
        sourceUrl = safeUrl,
        sourceId = safeSourceId,
        sourceType = safeSourceType,
        sourceUpdatedAt = safeUpdatedAt,
        syncedAt = safeSyncedAt,
    )
}

/**
 * Only the four listed keys have defaults. The key is matched after trimming and lowercasing, and
 * anything else gives null, leaving the name empty unless the API supplied one.
 */
private fun String.defaultSourceName(): String? {
    return when (trim().lowercase()) {
        "datagouv", "data_gouv", "data.gouv" -> "data.gouv.fr"
        "openstreetmap", "osm" -> "OpenStreetMap"
        "ign" -> "IGN"
        "pdipr" -> "PDIPR"
        else -> null
    }
}

/**
 * Uses the same key spellings as defaultSourceName, so a key gets either all three defaults or
 * none.
 */
private fun String.defaultSourceLicense(): String? {
    return when (trim().lowercase()) {
        "datagouv", "data_gouv", "data.gouv" -> "Licence Ouverte"
        "openstreetmap", "osm" -> "ODbL"
        "ign" -> "Licence Ouverte"
        "pdipr" -> "Licence Ouverte"
        else -> null
    }
}

private fun String.defaultSourceAttribution(): String? {
    return when (trim().lowercase()) {
        "datagouv", "data_gouv", "data.gouv" -> "Source : data.gouv.fr"
        "openstreetmap", "osm" -> "© contributeurs OpenStreetMap"
        "ign" -> "Source : IGN"
        "pdipr" -> "Source : donnees publiques PDIPR"
        else -> null
    }
}

/**
 * Lowercases but does not trim, so " vtt" falls through to Other. Both the accented and unaccented
 * spellings of randonnée map to Hiking, and null maps to Other.
 */
private fun String?.toActivityType(): ActivityType {
    return when (this?.lowercase()) {
        "walking", "balade" -> ActivityType.Walking
        "running", "course" -> ActivityType.Running
        "vtt" -> ActivityType.Vtt
        "gravel" -> ActivityType.Gravel
        "hiking", "randonnee", "randonnée" -> ActivityType.Hiking
        "trail" -> ActivityType.Trail
        "bikepacking" -> ActivityType.Bikepacking
        else -> ActivityType.Other
    }
}
