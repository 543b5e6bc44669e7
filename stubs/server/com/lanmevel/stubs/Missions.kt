// Stand-in for the backend's scout missions: missions/nearby, missions/{id}, missions/{id}/start, /complete and
// /abandon. Each stored route whose terrain verification is missing, partial or out of date is a mission, its
// segment taken from the route's GPX; each member's mission state and the verifications are kept in memory.
package com.lanmevel.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object Missions {
    private const val API = Routes.API
    const val MINIMUM_COVERAGE = 80

    class Verification(
        val id: Int, val userId: String, val missionId: String, val routeId: String,
        val coveragePct: Int, val observation: String, val xp: Int, val at: Long,
    )

    /** "user/mission" -> started | completed | abandoned. */
    val states = ConcurrentHashMap<String, String>()
    val verifications = CopyOnWriteArrayList<Verification>()
    private val replies = ConcurrentHashMap<String, Map<String, Any?>>()

    fun point(lat: Double, lng: Double) = mapOf("lat" to lat, "lng" to lng)
    fun meters(lat1: Double, lng1: Double, lat2: Double, lng2: Double) = Routing.meters(listOf(lng1, lat1), listOf(lng2, lat2))

    /** The route's GPX points as (lat, lng). */
    fun trace(route: Map<String, Any?>): List<Pair<Double, Double>> {
        val text = Routes.gpxFile(route)?.readText() ?: return emptyList()
        return Regex("<trkpt\\s+lat=\"([-0-9.]+)\"\\s+lon=\"([-0-9.]+)\"").findAll(text)
            .map { it.groupValues[1].toDouble() to it.groupValues[2].toDouble() }.toList()
    }

    /** The open missions: routes not verified (or below the minimum coverage) and not yet verified by a member. */
    fun all(): List<Map<String, Any?>> = Routes.all.mapNotNull { route ->
        val routeId = route["id"]?.toString() ?: return@mapNotNull null
        val detail = route["terrain_reliability_detail"] as? Map<*, *>
        val coverage = (detail?.get("verified_coverage") as? Number)?.toInt()
        if (detail?.get("terrain_status") == "verified" && (coverage ?: 0) >= MINIMUM_COVERAGE) return@mapNotNull null
        if (verifications.any { it.routeId == routeId }) return@mapNotNull null
        val points = trace(route).ifEmpty { return@mapNotNull null }
        val step = maxOf(1, points.size / 30)
        val shape = points.filterIndexed { i, _ -> i % step == 0 } + points.last()
        val length = points.zipWithNext { a, b -> meters(a.first, a.second, b.first, b.second) }.sum()
        val incidents = (detail?.get("active_incidents_count") as? Number)?.toInt() ?: 0
        val center = points[points.size / 2]
        mapOf(
            "id" to "m-$routeId", "segment_id" to "seg-$routeId", "type" to "verify",
            "label" to "Verifier ${route["title"]}", "priority" to (if (incidents > 0) 2 else if (detail == null) 1 else 0),
            "xp_potential" to 20 + (length / 1000).toInt() * 2, "distance_m" to length.toInt(),
            "route_id" to route["id"], "route_title" to route["title"],
            "center" to point(center.first, center.second),
            "start" to point(points.first().first, points.first().second),
            "end" to point(points.last().first, points.last().second),
            "geometry" to shape.map { point(it.first, it.second) },
            "last_verified_label" to detail?.get("last_verified_label"),
            "terrain_status_label" to (detail?.get("terrain_status_label") ?: "Jamais verifie"),
            "verified_coverage" to coverage, "active_incidents_count" to incidents,
            "minimum_coverage_pct" to MINIMUM_COVERAGE,
            "why" to when {
                incidents > 0 -> "Incident signale : le chemin est-il de nouveau praticable ?"
                detail == null -> "Aucune verification terrain sur ce chemin."
                else -> "Verification partielle ($coverage %)."
            },
        )
    }

    /** Distance from (lat, lng) to the mission's closest point. */
    fun distanceTo(mission: Map<String, Any?>, lat: Double, lng: Double): Double =
        (mission["geometry"] as List<*>).minOf { p ->
            val m = p as Map<*, *>
            meters(lat, lng, m["lat"] as Double, m["lng"] as Double)
        }

    fun register() {
        StubServer.route("GET", "$API/missions/nearby") { call ->
            val lat = call.query["lat"]?.toDoubleOrNull()
            val lng = call.query["lng"]?.toDoubleOrNull()
            val radius = call.query["radius_km"]?.toDoubleOrNull() ?: 25.0
            val limit = call.query["limit"]?.toIntOrNull() ?: 20
            val items = if (lat != null && lng != null) {
                all().map { it + ("distance_from_user_m" to distanceTo(it, lat, lng).toInt()) }
                    .filter { (it["distance_from_user_m"] as Int) <= radius * 1000 }
                    .sortedBy { it["distance_from_user_m"] as Int }
            } else {
                all().sortedByDescending { it["priority"] as Int }
            }
            json(mapOf("items" to items.take(limit), "model" to mapOf("radius_km" to radius, "minimum_coverage_pct" to MINIMUM_COVERAGE)))
        }
        StubServer.route("GET", "$API/missions/{id}") { call ->
            all().firstOrNull { it["id"] == call.params["id"] }?.let { json(it) } ?: error(404, "mission_not_found", "Mission introuvable.")
        }
        StubServer.route("POST", "$API/missions/{id}/start") { call -> act(call) { user, mission, key ->
            states[key] = "started"
            json(mapOf("mission" to mission, "state" to "started", "message" to "Mission demarree."))
        } }
        StubServer.route("POST", "$API/missions/{id}/complete") { call -> act(call) { user, mission, key ->
            if (states[key] != "started") return@act error(409, "mission_not_started", "Demarrez la mission avant de la terminer.")
            val coverage = (call.json["coverage_pct"] as? Number)?.toInt() ?: 0
            val done = coverage >= MINIMUM_COVERAGE
            val xp = if (done) mission["xp_potential"] as Int else 0
            val verification = Verification(
                verifications.size + 1, user, mission["id"] as String, mission["route_id"].toString(), coverage,
                call.json["observation"]?.toString().orEmpty(), xp, System.currentTimeMillis(),
            )
            if (done) {
                verifications += verification
                states[key] = "completed"
            }
            json(
                mapOf(
                    "verification_id" to verification.id.takeIf { done }, "mission_id" to mission["id"],
                    "status" to if (done) "verified" else "insufficient_coverage", "coverage_pct" to coverage,
                    "xp_awarded" to xp, "mission_complete" to done, "duplicate" to false,
                    "message" to if (done) "Merci ! Chemin verifie a $coverage %, +$xp XP." else "Couverture insuffisante : $coverage % (minimum $MINIMUM_COVERAGE %).",
                )
            )
        } }
        StubServer.route("POST", "$API/missions/{id}/abandon") { call -> act(call) { _, mission, key ->
            if (states[key] != "started") return@act error(409, "mission_not_started", "Cette mission n'est pas en cours.")
            states[key] = "abandoned"
            json(mapOf("mission_id" to mission["id"], "state" to "abandoned", "xp_awarded" to 0))
        } }
    }

    /** Signed-in member, known mission, and one answer per idempotency key (a replay is marked duplicate). */
    private fun act(call: Call, block: (String, Map<String, Any?>, String) -> Reply): Reply {
        val user = call.userId ?: return error(401, "rest_forbidden", "Connectez-vous pour participer aux missions.")
        val id = call.params.getValue("id")
        val idem = call.json["idempotency_key"]?.toString()
        replies[idem.orEmpty()]?.let { return json(it + ("duplicate" to true)) }
        val mission = all().firstOrNull { it["id"] == id }
            ?: return error(404, "mission_not_found", "Mission introuvable ou deja verifiee.")
        val reply = block(user, mission, "$user/$id")
        if (idem != null && reply.status == 200 && call.path.endsWith("/complete")) {
            @Suppress("UNCHECKED_CAST")
            replies[idem] = Json.parse(String(reply.body)) as Map<String, Any?>
        }
        return reply
    }
}
