// Stand-in for the routing and place-search servers the planner calls: BRouter (brouter.de, a
// geojson route along the given lon,lat points), OSRM (routing.openstreetmap.de, a route with turn
// steps between two points) and Nominatim (place search over stubs/server/data/places.json).
// Routes follow straight segments between the points, with real haversine distances.
package com.lanmevel.stubs

import java.io.File
import java.text.Normalizer
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Each handler answers from the query alone, except search, which rereads the places file on every
 * call. A fixed speed per BRouter profile or OSRM service turns the straight-line distance into
 * the reported time.
 */
object Routing {
    private class Profile(val kmh: Double, val tags: String)

    private val profiles = mapOf(
        "fastbike" to Profile(22.0, "highway=tertiary surface=asphalt"),
        "trekking" to Profile(15.0, "highway=track surface=compacted"),
        "gravel" to Profile(17.0, "highway=track surface=gravel"),
        "mtb" to Profile(12.0, "highway=path surface=ground"),
        "hiking-mountain" to Profile(4.5, "highway=path surface=ground"),
        "shortest" to Profile(4.8, "highway=unclassified surface=asphalt"),
    )
    private val osrmKmh = mapOf("routed-foot" to 5.0, "routed-bike" to 16.0)

    fun register() {
        StubServer.route("GET", "/brouter") { call -> brouter(call) }
        StubServer.route("GET", "/osrm/{service}/route/v1/driving/{coords}") { call -> osrm(call) }
        StubServer.route("GET", "/nominatim/search") { call -> search(call) }
    }

    private fun brouter(call: Call): Reply {
        val profile = profiles[call.query["profile"]] ?: return error(400, "profile", "unknown profile ${call.query["profile"]}")
        val points = call.query["lonlats"].orEmpty().split('|').mapNotNull(::lonLat)
        if (points.size < 2) return error(400, "lonlats", "at least two lon,lat points are needed")
        val line = densify(points)
        val length = length(line)
        val header = listOf("Longitude", "Latitude", "Elevation", "Distance", "CostPerKm", "ElevCost", "TurnCost", "NodeCost", "InitialCost", "WayTags")
        val messages = listOf(header) + points.zipWithNext().map { (a, b) ->
            listOf("${(b[0] * 1e6).toLong()}", "${(b[1] * 1e6).toLong()}", "0", "${meters(a, b).toLong()}", "1000", "0", "0", "0", "0", profile.tags)
        }
        val feature = mapOf(
            "type" to "Feature",
            "properties" to mapOf(
                "track-length" to "${length.toLong()}",
                "total-time" to "${(length / (profile.kmh / 3.6)).toLong()}",
                "filtered ascend" to "0",
                "messages" to messages,
            ),
            "geometry" to mapOf("type" to "LineString", "coordinates" to line),
        )
        return json(mapOf("type" to "FeatureCollection", "features" to listOf(feature)))
    }

    /** An L-shaped route: along the meridian first, then along the parallel, with the turn between. */
    private fun osrm(call: Call): Reply {
        val kmh = osrmKmh[call.params["service"]] ?: return error(404, "service", "unknown service")
        val ends = call.params["coords"].orEmpty().split(';').mapNotNull(::lonLat)
        if (ends.size < 2) return json(mapOf("code" to "InvalidQuery", "routes" to emptyList<Any>()), 400)
        // OSRM routes through every given waypoint and returns one leg for each pair. Here only
        // the first and last coordinates are used, so there is always a single leg.
        val (a, b) = ends.first() to ends.last()
        val corner = listOf(a[0], b[1])
        val first = meters(a, corner)
        val second = meters(corner, b)
        val northward = b[1] >= a[1]
        val eastward = b[0] >= a[0]
        val modifier = if (northward == eastward) "right" else "left"
        fun step(distance: Double, type: String, modifier: String?, at: List<Double>, name: String) = mapOf(
            "distance" to distance, "duration" to distance / (kmh / 3.6), "name" to name,
            "maneuver" to mapOf("type" to type, "modifier" to modifier, "location" to at),
        )
        val steps = listOf(
            step(first, "depart", null, a, "Chemin du meridien"),
            step(second, "turn", modifier, corner, "Chemin du parallele"),
            step(0.0, "arrive", null, b, ""),
        )
        val distance = first + second
        // The geometry is always a GeoJSON LineString and the steps are always filled in. OSRM
        // instead gives an encoded polyline and no steps unless the geometries and steps query
        // parameters ask for them.
        val route = mapOf(
            "distance" to distance,
            "duration" to distance / (kmh / 3.6),
            "geometry" to mapOf("type" to "LineString", "coordinates" to densify(listOf(a, corner, b))),
            "legs" to listOf(mapOf("steps" to steps, "distance" to distance)),
        )
        return json(mapOf("code" to "Ok", "routes" to listOf(route)))
    }

    private fun search(call: Call): Reply {
        val words = fold(call.query["q"].orEmpty()).split(' ').filter { it.isNotBlank() }
        val limit = call.query["limit"]?.toIntOrNull() ?: 10
        @Suppress("UNCHECKED_CAST")
        val places = Json.parse(File(StubServer.dataDir, "places.json").readText()) as List<Map<String, Any?>>
        val found = if (words.isEmpty()) emptyList() else places.filter { place ->
            val text = fold(place["display_name"].toString())
            words.all { it in text }
        }
        return json(found.take(limit).map { place ->
            mapOf(
                "lat" to place["lat"].toString(),
                "lon" to place["lon"].toString(),
                "display_name" to place["display_name"],
                "type" to place["type"],
            )
        })
    }

    private fun fold(text: String): String =
        Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").replace(Regex("[^a-z0-9 ]"), " ")

    private fun lonLat(text: String): List<Double>? {
        val parts = text.split(',').map { it.trim().toDoubleOrNull() }
        return if (parts.size >= 2 && parts[0] != null && parts[1] != null) listOf(parts[0]!!, parts[1]!!) else null
    }

    /** Points every 100 m or so along each straight segment, ends included. */
    private fun densify(points: List<List<Double>>): List<List<Double>> =
        listOf(points.first()) + points.zipWithNext().flatMap { (a, b) ->
            val n = ceil(meters(a, b) / 100.0).toInt().coerceAtLeast(1)
            (1..n).map { i -> listOf(a[0] + (b[0] - a[0]) * i / n, a[1] + (b[1] - a[1]) * i / n) }
        }

    private fun length(line: List<List<Double>>) = line.zipWithNext().sumOf { (a, b) -> meters(a, b) }

    /** Haversine distance between two [lon, lat] points. */
    fun meters(a: List<Double>, b: List<Double>): Double {
        val dLat = Math.toRadians(b[1] - a[1])
        val dLon = Math.toRadians(b[0] - a[0])
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(a[1])) * cos(Math.toRadians(b[1])) * sin(dLon / 2) * sin(dLon / 2)
        return 6_371_000.0 * 2 * atan2(sqrt(h), sqrt(1 - h))
    }
}
