// Stand-in for the backend's explore and surprise endpoints: GET explore ranks the stored routes, open missions
// and active incidents by distance to the given position (or to the centre of the stored routes when none is
// given), filtered by activity and kind; GET surprise scores the stored routes against the criteria (distance
// or duration target, level, terrain, intent) and returns the best few.
package com.lanmevel.stubs

import java.time.Instant

object Explore {
    private const val API = Routes.API

    /** The route activities each app activity covers. */
    private val activities = mapOf(
        "vtt" to setOf("vtt"), "gravel" to setOf("gravel", "bikepacking"), "bike" to setOf("gravel", "bikepacking", "velo", "bike"),
        "walk" to setOf("hiking", "walking"), "running" to setOf("running", "trail"), "trail" to setOf("trail"),
    )
    private val speedsKmh = mapOf("vtt" to 12.0, "gravel" to 16.0, "bike" to 15.0, "walk" to 4.0, "running" to 9.0, "trail" to 8.0)
    private val privacy = mapOf(
        "public_endpoint_exposes_personal_discoveries" to false, "personal_discoveries_private_by_default" to true,
        "live_location_exposed" to false, "private_gps_trace_exposed" to false, "home_or_exact_activity_edges_exposed" to false,
        "phone_or_trusted_contacts_exposed" to false, "tokens_exposed" to false, "visitor_mode_supported" to true,
    )

    /** Stored trail incidents still in force, as IncidentDto JSON maps; the incidents module points this at its store. */
    var incidents: () -> List<Map<String, Any?>> = { emptyList() }

    fun activeIncidents() = incidents().filter { it["lat"] is Number && it["lng"] is Number }

    private fun matchesActivity(route: Map<String, Any?>, activity: String?): Boolean {
        val wanted = activities[activity] ?: return true
        return (route["activities"] as? List<*>).orEmpty().any { it in wanted }
    }

    private fun detail(route: Map<String, Any?>) = route["terrain_reliability_detail"] as? Map<*, *>

    private fun label(meters: Double) = if (meters < 1000) "${meters.toInt()} m" else String.format(java.util.Locale.FRANCE, "%.1f km", meters / 1000)

    private fun doneBy(userId: String?, routeId: String) = userId != null && Completions.of(userId).any { it.routeId == routeId }

    /** The given position, else the centre of the stored routes (approximate). */
    private fun center(call: Call): Map<String, Any?> {
        val lat = call.query["lat"]?.toDoubleOrNull()
        val lng = call.query["lng"]?.toDoubleOrNull()
        if (lat != null && lng != null) return mapOf("lat" to lat, "lng" to lng, "source" to "device", "precision" to "exact")
        val starts = Routes.all.mapNotNull { r -> Routes.startLat(r)?.let { it to Routes.startLng(r)!! } }
        return mapOf(
            "lat" to starts.map { it.first }.average(), "lng" to starts.map { it.second }.average(),
            "source" to "catalogue", "precision" to "approximate",
        )
    }

    fun register() {
        StubServer.route("GET", "$API/explore") { call -> json(explore(call)) }
        StubServer.route("GET", "$API/surprise") { call -> json(surprise(call)) }
    }

    private fun explore(call: Call): Map<String, Any?> {
        val center = center(call)
        val lat = center["lat"] as Double
        val lng = center["lng"] as Double
        val radiusKm = call.query["radius_km"]?.toIntOrNull() ?: 10
        val activity = call.query["activity"]?.takeIf { it != "all" }
        val filter = call.query["filter"] ?: "all"
        val limit = call.query["limit"]?.toIntOrNull() ?: 28
        val user = call.userId
        fun item(kind: String, id: String, title: String?, meters: Double, at: Pair<Double, Double>, extra: Map<String, Any?>) = mapOf(
            "id" to "$kind-$id", "kind" to kind, "label" to title, "title" to title,
            "distance_from_center_m" to meters.toInt(), "distance_label" to label(meters),
            "location" to mapOf("lat" to at.first, "lng" to at.second, "source" to kind, "precision" to "exact"),
        ) + extra

        val routes = Routes.all.filter { matchesActivity(it, activity) }.mapNotNull { r ->
            val rLat = Routes.startLat(r) ?: return@mapNotNull null
            val rLng = Routes.startLng(r) ?: return@mapNotNull null
            val meters = Missions.meters(lat, lng, rLat, rLng)
            val id = r["id"].toString()
            val done = doneBy(user, id)
            val reliability = (detail(r)?.get("terrain_reliability") as? Number)?.toInt()
            item(
                "route", id, r["title"] as? String, meters, rLat to rLng,
                mapOf(
                    "summary" to r["excerpt"],
                    "recommendation_score" to (100 - (meters / 1000).toInt() + (reliability ?: 50) / 5).coerceIn(0, 100),
                    "recommendation_reasons" to listOfNotNull(
                        "A ${label(meters)}", detail(r)?.get("terrain_status_label") as? String, "Pas encore fait".takeIf { !done },
                    ),
                    "route" to mapOf(
                        "id" to r["id"], "title" to r["title"], "url" to r["url"], "distance_km" to r["distance_km"],
                        "difficulty" to r["difficulty"], "activities" to r["activities"],
                        "thumbnail_url" to (r["cover_image"] as? Map<*, *>)?.get("url"),
                        "terrain_status_label" to detail(r)?.get("terrain_status_label"),
                        "terrain_reliability_label" to detail(r)?.get("terrain_reliability_label"),
                        "active_incidents_count" to (detail(r)?.get("active_incidents_count") ?: 0),
                    ),
                    "personal" to mapOf("done_by_me" to done, "new_for_me" to !done),
                    "actions" to listOf("details", "follow", "route_to"),
                ),
            )
        }
        val missions = Missions.all().map { m ->
            val meters = Missions.distanceTo(m, lat, lng)
            val c = m["center"] as Map<*, *>
            item(
                "mission", m["id"] as String, m["label"] as String, meters, c["lat"] as Double to c["lng"] as Double,
                mapOf(
                    "summary" to m["why"], "recommendation_reasons" to listOf("+${m["xp_potential"]} XP"),
                    "mission" to mapOf(
                        "id" to m["id"], "route_id" to m["route_id"], "route_title" to m["route_title"], "distance_m" to m["distance_m"],
                        "last_verified_label" to m["last_verified_label"], "terrain_status_label" to m["terrain_status_label"],
                        "minimum_coverage_pct" to m["minimum_coverage_pct"], "xp_potential" to m["xp_potential"],
                    ),
                    "actions" to listOf("details", "route_to"),
                ),
            )
        }
        val incidents = activeIncidents().map { i ->
            val at = (i["lat"] as Number).toDouble() to (i["lng"] as Number).toDouble()
            val meters = Missions.meters(lat, lng, at.first, at.second)
            item(
                "incident", i["id"].toString(), i["label"] as? String, meters, at,
                mapOf(
                    "summary" to (i["description"] ?: Routes.byId(i["route_id"].toString())?.get("title")),
                    "incident" to mapOf(
                        "id" to i["id"], "status" to i["status"], "type" to i["incident_type"], "label" to i["label"],
                        "reported_age" to i["reported_age"], "confirmations_count" to i["confirmations_count"], "route_id" to i["route_id"],
                    ),
                    "actions" to listOf("details", "route_to"),
                ),
            )
        }
        val near = (routes + missions + incidents).filter { (it["distance_from_center_m"] as Int) <= radiusKm * 1000 }
        val count = { kind: String -> near.count { it["kind"] == kind } }
        val newForMe = near.count { (it["personal"] as? Map<*, *>)?.get("new_for_me") == true }
        val shown = near.filter {
            when (filter) {
                "routes" -> it["kind"] == "route"
                "missions" -> it["kind"] == "mission"
                "incidents" -> it["kind"] == "incident"
                "new" -> (it["personal"] as? Map<*, *>)?.get("new_for_me") == true
                else -> true
            }
        }.sortedBy { it["distance_from_center_m"] as Int }.take(limit)
        return mapOf(
            "mode" to if (user != null) "member" else "visitor", "source" to "catalogue", "center" to center,
            "radius_km" to radiusKm, "activity" to (activity ?: "all"), "filter" to filter,
            "summary" to mapOf(
                "title" to "${count("route")} parcours, ${count("mission")} missions, ${count("incident")} incidents a moins de $radiusKm km",
                "routes_nearby" to count("route"), "missions_to_verify" to count("mission"),
                "active_incidents" to count("incident"), "new_for_me" to newForMe,
            ),
            "items" to shown,
            "recommendation_rules" to listOf("Distance au centre", "Fiabilite terrain", "Nouveau pour moi"),
            "personalization" to mapOf(
                "available" to (user != null), "done_by_me_supported" to true, "new_km_for_me_supported" to false,
                "new_km_for_me_note" to "Les kilometres nouveaux ne sont pas encore calcules.",
            ),
            "privacy" to privacy, "generated_at" to Instant.now().toString(),
        )
    }

    private fun surprise(call: Call): Map<String, Any?> {
        val lat = call.query["lat"]?.toDoubleOrNull()
        val lng = call.query["lng"]?.toDoubleOrNull()
        val radiusKm = call.query["radius_km"]?.toIntOrNull() ?: 25
        val activity = call.query["activity"]
        val duration = call.query["duration_min"]?.toIntOrNull()
        val distance = call.query["distance_km"]?.toDoubleOrNull()
        val level = call.query["level"] ?: "medium"
        val terrain = call.query["terrain"] ?: "any"
        val intent = call.query["intent"] ?: "discover"
        val limit = call.query["limit"]?.toIntOrNull() ?: 3
        val user = call.userId
        val speed = speedsKmh[activity] ?: 10.0
        val target = when {
            distance != null -> distance * 0.8 to distance * 1.2
            duration != null -> speed * duration / 60 * 0.75 to speed * duration / 60 * 1.25
            level == "easy" -> 2.0 to 10.0
            level == "hard" -> 20.0 to 80.0
            else -> 8.0 to 30.0
        }
        val difficulty = mapOf("easy" to "Facile", "medium" to "Moyen", "hard" to "Difficile")[level]
        val keywords = mapOf("nature" to listOf("chemin", "foret", "single", "sentier", "allee"), "roulant" to listOf("route", "levee", "stabilis", "blanc"))[terrain]
        val missions = Missions.all()
        val incidents = activeIncidents()
        val candidates = Routes.all.filter { matchesActivity(it, activity) }.mapNotNull { r ->
            val id = r["id"].toString()
            val startLat = Routes.startLat(r)
            val startLng = Routes.startLng(r)
            val toStart = if (lat != null && lng != null && startLat != null && startLng != null) Missions.meters(lat, lng, startLat, startLng) else null
            if (toStart != null && toStart > radiusKm * 1000) return@mapNotNull null
            val km = (r["distance_km"] as? Number)?.toDouble() ?: return@mapNotNull null
            val reasons = mutableListOf<String>()
            var score = 40
            val inTarget = km in target.first..target.second
            if (inTarget) { score += 30; reasons += "Distance dans votre cible" }
            if (difficulty != null && r["difficulty"] == difficulty) { score += 15; reasons += "Niveau ${difficulty.lowercase()}" }
            val text = "${r["terrain"]} ${r["excerpt"]}".lowercase()
            if (keywords != null && keywords.any { it in text }) { score += 10; reasons += "Terrain recherche" }
            val routeMissions = missions.filter { it["route_id"].toString() == id }
            val routeIncidents = incidents.filter { it["route_id"]?.toString() == id }
            val blocking = routeIncidents.count { it["reliability"] == "blocking" || it["incident_type"] == "blocked" }
            val incidentCount = maxOf(routeIncidents.size, (detail(r)?.get("active_incidents_count") as? Number)?.toInt() ?: 0)
            val done = doneBy(user, id)
            when (intent) {
                "discover" -> if (done) score -= 20 else { score += 15; reasons += "Nouveau pour vous" }
                "verify" -> if (routeMissions.isNotEmpty()) { score += 20; reasons += "Mission de verification disponible" }
                "safe" -> if (incidentCount == 0) { score += 15; reasons += "Aucun incident signale" } else score -= 15 * incidentCount
            }
            score -= 30 * blocking
            score += ((detail(r)?.get("terrain_reliability") as? Number)?.toInt() ?: 50) / 10
            score -= ((toStart ?: 0.0) / 2000).toInt()
            val minutes = (r["times"] as? List<*>)?.mapNotNull { it as? Map<*, *> }
                ?.firstOrNull { it["activity"] in (activities[activity] ?: emptySet<String>()) }?.get("minutes") as? Number
            val estimated = minutes?.toInt() ?: (km / speed * 60).toInt()
            mapOf(
                "id" to id, "type" to "route", "name" to r["title"],
                "activity" to (r["activities"] as? List<*>)?.firstOrNull { it in (activities[activity] ?: emptySet<String>()) },
                "activities" to r["activities"], "distance_km" to km, "estimated_duration_min" to estimated,
                "estimated_duration_label" to "${estimated / 60} h ${"%02d".format(estimated % 60)}", "difficulty" to r["difficulty"],
                "start_point" to mapOf("lat" to startLat, "lng" to startLng, "label" to (r["location"] as? Map<*, *>)?.get("start_label"), "precision" to "exact"),
                "distance_to_start_m" to toStart?.toInt(), "distance_to_start_label" to toStart?.let { label(it) },
                "reliability" to mapOf("status_label" to detail(r)?.get("terrain_status_label"), "label" to detail(r)?.get("terrain_reliability_label")),
                "incident_summary" to mapOf(
                    "active_count" to incidentCount, "blocking_count" to blocking,
                    "label" to if (incidentCount == 0) "Aucun incident actif" else "$incidentCount incident(s) actif(s)",
                ),
                "mission_summary" to mapOf(
                    "available" to routeMissions.isNotEmpty(), "count" to routeMissions.size,
                    "label" to if (routeMissions.isEmpty()) null else "Mission eclaireur disponible", "first_id" to routeMissions.firstOrNull()?.get("id"),
                ),
                "personal" to mapOf("done_by_me" to done, "new_for_me" to !done, "recently_done_by_me" to done),
                "recommendation_score" to score.coerceIn(0, 100), "recommendation_reasons" to reasons,
                "outside_target" to !inTarget, "actions" to listOf("details", "follow"),
            )
        }.sortedByDescending { it["recommendation_score"] as Int }
        val chosen = candidates.take(limit)
        val targetLabel = "${target.first.toInt()}-${Math.ceil(target.second).toInt()} km"
        return mapOf(
            "mode" to if (user != null) "member" else "visitor", "source" to "catalogue",
            "center" to if (lat != null && lng != null) mapOf("lat" to lat, "lng" to lng, "source" to "device", "precision" to "exact") else null,
            "criteria" to mapOf(
                "activity" to activity, "duration_min" to duration, "distance_km" to distance, "level" to level, "terrain" to terrain,
                "intent" to intent, "radius_km" to radiusKm,
                "target_distance_km" to mapOf("min" to target.first, "max" to target.second, "level" to level),
            ),
            "summary" to mapOf(
                "title" to if (chosen.isEmpty()) "Aucune suggestion" else "${chosen.size} suggestions pour $targetLabel",
                "candidates_scored" to candidates.size, "matching_target" to candidates.count { it["outside_target"] == false },
                "alternatives" to maxOf(0, candidates.size - chosen.size), "target_label" to targetLabel,
                "empty_reason" to if (chosen.isEmpty()) "Aucun parcours ne correspond a ces criteres dans un rayon de $radiusKm km." else null,
            ),
            "items" to chosen,
            "scoring_rules" to listOf("Distance cible", "Niveau", "Terrain", "Envie", "Fiabilite terrain", "Distance au depart"),
            "reference_speeds_kmh" to speedsKmh,
            "personalization" to mapOf(
                "available" to (user != null), "done_by_me_supported" to true, "recent_completion_penalty_supported" to true,
                "new_km_for_me_supported" to false, "new_km_for_me_note" to null,
            ),
            "privacy" to privacy, "generated_at" to Instant.now().toString(),
        )
    }
}
