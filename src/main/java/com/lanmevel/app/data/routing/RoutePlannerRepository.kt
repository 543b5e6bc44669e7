/*
 * Turns a route plan into a planned route by querying a routing web service, and turns free-text
 * place queries into coordinates. Callers call init first so the singleton can reach
 * SharedPreferences; without it every cache read returns null and every write is skipped, while
 * routing and search still work. calculate tries BRouter with all waypoints, falls back to OSRM
 * when that path throws, and stores the route it gets as the single cached route. Both providers'
 * GeoJSON positions arrive as longitude-latitude pairs and are flipped into GeoPointValue, and the
 * blocking network calls made by the public suspend functions run on the IO dispatcher.
 */
package com.lanmevel.app.data.routing

import android.annotation.SuppressLint
import android.content.Context
import com.lanmevel.app.domain.model.GeoPointValue
import com.lanmevel.app.domain.model.NavigationActivity
import com.lanmevel.app.domain.model.NavigationInstruction
import com.lanmevel.app.domain.model.PlannedRoute
import com.lanmevel.app.domain.model.RoutePlan
import com.lanmevel.app.domain.model.RoutePreference
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Repository de planification d'itinéraires.
 *  - calcul : BRouter public HTTP en priorité, OSRM public en repli.
 *  - géocodage : Nominatim (User-Agent explicite).
 *  - cache : dernier itinéraire dans SharedPreferences.
 */
object RoutePlannerRepository {
    /**
     * The preference file and key hold one JSON-serialized PlannedRoute, and each new cache write
     * overwrites the previous one.
     */
    private const val ROUTE_CACHE_PREFS = "route-planner-cache"
    private const val KEY_LAST_ROUTE = "last-route"

    /**
     * Only ever holds the application context taken in init, never the context passed in, which is
     * why the static-field lint warning is suppressed; it stays null until init runs.
     */
    @SuppressLint("StaticFieldLeak")
    private var appContext: Context? = null

    /**
     * Shared by all three services, with 12 s connect and 20 s read timeouts; the interceptor sets
     * the same User-Agent header on every request, replacing any value already present.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("User-Agent", "LanmeVelAndroid/0.1 contact=https://routing-client.example")
                    .build()
            )
        }
        .build()

    /**
     * The reflection-based Kotlin adapter factory lets Moshi read and write plain Kotlin classes
     * such as the DTOs and PlannedRoute.
     */
    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    /**
     * An array type because the search endpoint answers with a top-level JSON array.
     */
    private val searchAdapter = moshi.adapter(Array<NominatimPlaceDto>::class.java)
    private val routeAdapter = moshi.adapter(OsrmRouteResponseDto::class.java)
    private val brouterAdapter = moshi.adapter(BRouterFeatureCollectionDto::class.java)
    /**
     * Used in both directions: toJson when caching, fromJson when restoring.
     */
    private val plannedRouteAdapter = moshi.adapter(PlannedRoute::class.java)

    /** À appeler au démarrage pour permettre le cache local. */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Returns null when init was never called, when nothing is stored, or when the stored JSON no
     * longer parses, since runCatching swallows that exception.
     */
    fun cachedRoute(): PlannedRoute? {
        val cached = appContext
            ?.getSharedPreferences(ROUTE_CACHE_PREFS, Context.MODE_PRIVATE)
            ?.getString(KEY_LAST_ROUTE, null)
            ?: return null
        return runCatching { plannedRouteAdapter.fromJson(cached) }.getOrNull()
    }

    /**
     * Does nothing if init has not been called; apply commits the removal asynchronously.
     */
    fun clearCachedRoute() {
        appContext
            ?.getSharedPreferences(ROUTE_CACHE_PREFS, Context.MODE_PRIVATE)
            ?.edit()?.remove(KEY_LAST_ROUTE)?.apply()
    }

    /** Met en cache un itinéraire déjà calculé. */
    fun cachePlannedRoute(route: PlannedRoute) = cacheRoute(route)

    /** Géocodage via Nominatim. */
    suspend fun searchPlace(query: String): List<GeoPointValue> = withContext(Dispatchers.IO) {
        // The query is form-encoded so spaces and reserved characters survive inside the q
        // parameter; for example "Rue de Paris" becomes "Rue+de+Paris".
        val encoded = URLEncoder.encode(query, "UTF-8")
        // The base URL can be replaced through the lanmevel.nominatim.url system property, and the
        // request asks for at most five results in jsonv2 format.
        val request = Request.Builder()
            .url("${System.getProperty("lanmevel.nominatim.url") ?: "https://nominatim.openstreetmap.org/search"}?format=jsonv2&limit=5&q=$encoded")
            .build()
        // execute blocks the thread, hence the IO dispatcher, and use closes the response on every
        // path; an HTTP error status yields an empty list rather than an exception.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@withContext emptyList<GeoPointValue>()
            val body = response.body?.string().orEmpty()
            val places = searchAdapter.fromJson(body).orEmpty()
            // Latitude and longitude arrive as strings; a place whose value of either does not
            // parse as a number is dropped, so the list can hold fewer results than were returned,
            // and the display name becomes the point label.
            places.mapNotNull { place ->
                val latitude = place.lat.toDoubleOrNull() ?: return@mapNotNull null
                val longitude = place.lon.toDoubleOrNull() ?: return@mapNotNull null
                GeoPointValue(latitude, longitude, place.displayName)
            }
        }
    }

    /**
     * Any exception from the BRouter path, including a missing start or destination, sends the
     * plan to OSRM; an exception from OSRM reaches the caller and nothing is cached.
     */
    suspend fun calculate(plan: RoutePlan): PlannedRoute =
        withContext(Dispatchers.IO) {
            val route = runCatching { calculateWithBRouter(plan) }
                .getOrElse { calculateWithOsrm(plan) }
            // Caching happens only after a route exists, so a failed calculation leaves the
            // previous cached route in place.
            cacheRoute(route)
            route
        }

    /**
     * Throws on a missing endpoint, an HTTP failure, an unparsable body, an empty feature list or
     * fewer than two usable points; calculate relies on these throws to trigger the OSRM fallback.
     */
    private fun calculateWithBRouter(plan: RoutePlan): PlannedRoute {
        val start = plan.start ?: error("Depart manquant")
        val destination = plan.destination ?: error("Destination manquante")
        val profile = plan.brouterProfile()
        // Waypoints keep their list order between start and destination.
        val orderedPoints = listOf(start) + plan.waypoints + destination
        // Each point is written longitude first, and points are joined by %7C, the URL-encoded
        // pipe; a start at longitude 2.35, latitude 48.85 and a destination at 2.30, 48.87 give
        // "2.35,48.85%7C2.30,48.87".
        val lonlats = orderedPoints.joinToString("%7C") { point ->
            "${point.longitude},${point.latitude}"
        }
        // The base URL can be overridden via lanmevel.brouter.url; format=geojson asks for the
        // feature collection shape parsed below.
        val url =
            "${System.getProperty("lanmevel.brouter.url") ?: "https://brouter.de/brouter"}?lonlats=$lonlats&profile=${profile.id}&alternativeidx=0&format=geojson"
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) error("Calcul BRouter impossible (${response.code})")
            val featureCollection = brouterAdapter.fromJson(body) ?: error("Reponse BRouter invalide")
            // Only the first feature is used.
            val feature = featureCollection.features.firstOrNull() ?: error("Aucun itineraire BRouter trouve")
            // Positions are read as [longitude, latitude, ...], so index 1 becomes latitude and
            // index 0 longitude, and entries shorter than two are skipped.
            val points = feature.geometry.coordinates.mapNotNull { coordinate ->
                if (coordinate.size < 2) return@mapNotNull null
                GeoPointValue(coordinate[1], coordinate[0], "")
            }
            // This check also guarantees that brouterInstructions can call first() and last() on
            // the geometry.
            if (points.size < 2) error("Geometrie BRouter invalide")
            // trackLength is a string; when it is absent or not numeric, the length is summed from
            // the geometry with routeDistance, and a missing or unparsable totalTime falls back to
            // estimatedDuration from that same distance.
            val distance = feature.properties.trackLength?.toDoubleOrNull() ?: routeDistance(points)
            return PlannedRoute(
                id = UUID.randomUUID().toString(),
                plan = plan,
                distanceMeters = distance,
                durationSeconds = feature.properties.totalTime?.toDoubleOrNull()
                    ?: estimatedDuration(plan.activity, distance),
                geometry = points,
                instructions = brouterInstructions(feature, points),
                provider = "BRouter public HTTP",
                profile = "${profile.label} (${profile.id})"
            )
        }
    }

    private fun calculateWithOsrm(plan: RoutePlan): PlannedRoute {
        val start = plan.start ?: error("Depart manquant")
        val destination = plan.destination ?: error("Destination manquante")
        val profileService = plan.activity.osmServicePath()
        // Only start and destination are sent, as longitude,latitude pairs separated by a
        // semicolon.
        val coordinates = "${start.longitude},${start.latitude};${destination.longitude},${destination.latitude}"
        // The service path is appended straight after the base URL, so a value set in
        // lanmevel.osrm.url needs its own trailing slash, like the default.
        val url =
            "${System.getProperty("lanmevel.osrm.url") ?: "https://routing.openstreetmap.de/"}$profileService/route/v1/driving/$coordinates?overview=full&geometries=geojson&steps=true&alternatives=false"
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) error("Calcul impossible (${response.code})")
            val result = routeAdapter.fromJson(body) ?: error("Reponse routage invalide")
            val route = result.routes.firstOrNull() ?: error("Aucun itineraire trouve")
            // Same longitude-latitude flip as the BRouter path, but no minimum point count is
            // checked here.
            val points = route.geometry.coordinates.mapNotNull { coordinate ->
                if (coordinate.size < 2) return@mapNotNull null
                GeoPointValue(coordinate[1], coordinate[0], "")
            }
            // Distance and duration come straight from the route; every step of every leg becomes
            // one instruction in leg order, a blank street name turns into null, and the maneuver
            // location is read as [longitude, latitude] with getOrNull, so a short array gives
            // null coordinates.
            return PlannedRoute(
                id = UUID.randomUUID().toString(),
                plan = plan,
                distanceMeters = route.distance,
                durationSeconds = route.duration,
                geometry = points,
                instructions = route.legs.flatMap { leg ->
                    leg.steps.map { step ->
                        NavigationInstruction(
                            distanceMeters = step.distance,
                            type = step.maneuver.type,
                            modifier = step.maneuver.modifier,
                            name = step.name.takeIf { it.isNotBlank() },
                            latitude = step.maneuver.location.getOrNull(1),
                            longitude = step.maneuver.location.getOrNull(0)
                        )
                    }
                },
                provider = "routing.openstreetmap.de / OSRM",
                profile = plan.activity.osmProfileLabel()
            )
        }
    }

    /**
     * Skips silently when init was never called or serialization throws, leaving the previous
     * cached route in place.
     */
    private fun cacheRoute(route: PlannedRoute) {
        val context = appContext ?: return
        val json = runCatching { plannedRouteAdapter.toJson(route) }.getOrNull() ?: return
        context.getSharedPreferences(ROUTE_CACHE_PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_LAST_ROUTE, json).apply()
    }

    /**
     * Builds a fixed depart entry, one "continue" entry per usable message row and a fixed arrive
     * entry, so the list always has at least two items.
     */
    private fun brouterInstructions(
        feature: BRouterFeatureDto,
        points: List<GeoPointValue>
    ): List<NavigationInstruction> {
        // La première ligne des messages BRouter est l'en-tête des colonnes.
        val messages = feature.properties.messages.orEmpty().drop(1)
        return listOf(
            NavigationInstruction(
                distanceMeters = 0.0,
                type = "depart",
                modifier = null,
                name = "Depart",
                latitude = points.first().latitude,
                longitude = points.first().longitude
            )
        ) + messages.mapNotNull { row ->
            val longitude = row.getOrNull(0)?.toDoubleOrNull()?.div(1_000_000.0)
            // Columns 0 and 1 are divided by one million to give degrees; a missing or non-numeric
            // value leaves that coordinate null instead of dropping the row.
            val latitude = row.getOrNull(1)?.toDoubleOrNull()?.div(1_000_000.0)
            // Column 3 is taken as the row's distance, and a row without a numeric value there is
            // skipped entirely.
            val distance = row.getOrNull(3)?.toDoubleOrNull() ?: return@mapNotNull null
            // Column 9 goes to routeInstructionName, and modifier is always null for these rows.
            NavigationInstruction(
                distanceMeters = distance,
                type = "continue",
                modifier = null,
                name = routeInstructionName(row.getOrNull(9).orEmpty()),
                latitude = latitude,
                longitude = longitude
            )
        } + NavigationInstruction(
            distanceMeters = 0.0,
            type = "arrive",
            modifier = null,
            name = "Destination",
            latitude = points.last().latitude,
            longitude = points.last().longitude
        )
    }

    /**
     * Takes the first highway= and the first surface= token from a space-separated tag string and
     * joins their values: "highway=track surface=gravel foo=bar" gives "track / gravel",
     * "surface=asphalt" alone gives "asphalt", and no matching token gives null.
     */
    private fun routeInstructionName(value: String): String? {
        val highway = value.split(" ").firstOrNull { it.startsWith("highway=") }?.removePrefix("highway=")
        val surface = value.split(" ").firstOrNull { it.startsWith("surface=") }?.removePrefix("surface=")
        return listOfNotNull(highway, surface).joinToString(" / ").takeIf { it.isNotBlank() }
    }

    /**
     * Sums the great-circle lengths of consecutive segments; a list with zero or one point gives
     * 0.0.
     */
    private fun routeDistance(points: List<GeoPointValue>): Double =
        points.zipWithNext().sumOf { (start, end) ->
            distanceMeters(start.latitude, start.longitude, end.latitude, end.longitude)
        }

    /**
     * Haversine formula on a sphere of radius 6,371 km; from (0, 0) to (0, 1) the longitude
     * difference is 0.017453 rad, a is about 7.615e-5, and the result is about 111,195 m.
     */
    private fun distanceMeters(startLat: Double, startLon: Double, endLat: Double, endLon: Double): Double {
        val earthRadius = 6_371_000.0
        val latRad1 = Math.toRadians(startLat)
        val latRad2 = Math.toRadians(endLat)
        val lonRad1 = Math.toRadians(startLon)
        val lonRad2 = Math.toRadians(endLon)
        val dLat = latRad2 - latRad1
        val dLon = lonRad2 - lonRad1
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(latRad1) * Math.cos(latRad2) * Math.sin(dLon / 2) * Math.sin(dLon / 2)
        return earthRadius * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }

    /**
     * Used when the provider gives no duration: a fixed speed per activity, converted from km/h to
     * m/s by dividing by 3.6; 10,000 m by RoadBike at 22 km/h is 6.11 m/s, so about 1,636 s.
     */
    private fun estimatedDuration(activity: NavigationActivity, meters: Double): Double {
        val speedKmh = when (activity) {
            NavigationActivity.Hiking -> 4.8
            NavigationActivity.Walking -> 4.8
            NavigationActivity.Running -> 9.0
            NavigationActivity.Trail -> 9.0
            NavigationActivity.LeisureBike -> 17.0
            NavigationActivity.Gravel -> 17.0
            NavigationActivity.MountainBike -> 13.0
            NavigationActivity.RoadBike -> 22.0
        }
        return meters / (speedKmh / 3.6)
    }

    // --- interne -------------------------------------------------------------

    private fun RoutePlan.brouterProfile(): BRouterProfile = when (activity) {
        // The profile is chosen by activity, then by preference, and any preference not listed
        // falls to the else branch; here Direct selects Shortest and any other preference
        // HikingMountain.
        NavigationActivity.Hiking -> when (preference) {
            RoutePreference.Direct -> BRouterProfile.Shortest
            else -> BRouterProfile.HikingMountain
        }
        NavigationActivity.Walking -> when (preference) {
            RoutePreference.Direct -> BRouterProfile.Shortest
            else -> BRouterProfile.HikingMountain
        }
        NavigationActivity.Running -> when (preference) {
            RoutePreference.Direct -> BRouterProfile.Shortest
            else -> BRouterProfile.Trekking
        }
        // Trail ignores the preference entirely.
        NavigationActivity.Trail -> BRouterProfile.HikingMountain
        NavigationActivity.LeisureBike -> when (preference) {
            RoutePreference.Direct -> BRouterProfile.Shortest
            else -> BRouterProfile.Trekking
        }
        // For Gravel, Rolling gives FastBike, MoreTrails gives MountainBike, and anything else,
        // Direct included, gives Gravel.
        NavigationActivity.Gravel -> when (preference) {
            RoutePreference.Rolling -> BRouterProfile.FastBike
            RoutePreference.MoreTrails -> BRouterProfile.MountainBike
            else -> BRouterProfile.Gravel
        }
        NavigationActivity.MountainBike -> when (preference) {
            RoutePreference.Rolling -> BRouterProfile.Trekking
            else -> BRouterProfile.MountainBike
        }
        // For RoadBike, Direct and every unlisted preference give FastBike; only Cycleways and
        // QuietRoads switch to Trekking.
        NavigationActivity.RoadBike -> when (preference) {
            RoutePreference.Direct -> BRouterProfile.FastBike
            RoutePreference.Cycleways -> BRouterProfile.Trekking
            RoutePreference.QuietRoads -> BRouterProfile.Trekking
            else -> BRouterProfile.FastBike
        }
    }

    /**
     * The four foot activities share one foot service and the four bike activities one bike
     * service, so OSRM routes for them differ only in the label from osmProfileLabel.
     */
    private fun NavigationActivity.osmServicePath(): String = when (this) {
        NavigationActivity.Hiking -> "routed-foot"
        NavigationActivity.Walking -> "routed-foot"
        NavigationActivity.Running -> "routed-foot"
        NavigationActivity.Trail -> "routed-foot"
        NavigationActivity.LeisureBike -> "routed-bike"
        NavigationActivity.Gravel -> "routed-bike"
        NavigationActivity.MountainBike -> "routed-bike"
        NavigationActivity.RoadBike -> "routed-bike"
    }

    /**
     * Becomes PlannedRoute.profile for OSRM results; unlike BRouter results, it carries no profile
     * id.
     */
    private fun NavigationActivity.osmProfileLabel(): String = when (this) {
        NavigationActivity.Hiking -> "OSRM foot (randonnee)"
        NavigationActivity.Walking -> "OSRM foot"
        NavigationActivity.Running -> "OSRM foot (course)"
        NavigationActivity.Trail -> "OSRM foot (trail limite)"
        NavigationActivity.LeisureBike -> "OSRM bike"
        NavigationActivity.Gravel -> "OSRM bike (gravel limite)"
        NavigationActivity.MountainBike -> "OSRM bike (VTT limite)"
        NavigationActivity.RoadBike -> "OSRM bike (route)"
    }
}
