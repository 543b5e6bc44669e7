// Stand-in for the backend's community feed: GET community/feed and community/nearby, built from what the
// backend stored: route completions (passages), scout-mission verifications, trail incidents and route
// proposals. Places are route starts, reported points or a proposal's start, never a member's trace; filter is
// the category.
package com.lanmevel.stubs

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

object Community {
    private const val API = Routes.API
    /**
     * A proposal's time is the first moment the feed sees it, not when it was made, and it stays
     * fixed after that.
     */
    private val proposedAt = java.util.concurrent.ConcurrentHashMap<Int, Instant>()

    private fun actor(userId: String?): Map<String, Any?>? {
        val user = userId?.toLongOrNull()?.let { Auth.users[it] } ?: return null
        return mapOf("id" to user.id, "display_name" to user.username, "avatar" to null, "level" to 1 + Completions.of(userId).size / 5)
    }

    private fun routeRef(routeId: String?) = Routes.byId(routeId.orEmpty())?.let { mapOf("id" to it["id"], "title" to it["title"], "url" to it["url"]) }

    private fun startOf(routeId: String?) = Routes.byId(routeId.orEmpty())?.let { r ->
        Routes.startLat(r)?.let { lat -> Routes.startLng(r)?.let { lng -> lat to lng } }
    }

    /**
     * Days are counted between UTC calendar dates, so an entry from 23:59 UTC yesterday reads
     * "hier".
     */
    private fun relative(at: Instant): String = when (val days = ChronoUnit.DAYS.between(at.atZone(ZoneOffset.UTC).toLocalDate(), LocalDate.now(ZoneOffset.UTC))) {
        0L -> "aujourd'hui"
        1L -> "hier"
        else -> "il y a $days jours"
    }

    /**
     * Falls back to the first ten characters read as a date at UTC midnight, then to now when
     * neither parses or the text is null.
     */
    private fun instant(text: Any?): Instant = text?.toString()?.let { s ->
        runCatching { Instant.parse(s) }.getOrNull() ?: runCatching { LocalDate.parse(s.take(10)).atStartOfDay().toInstant(ZoneOffset.UTC) }.getOrNull()
    } ?: Instant.now()

    private fun entry(
        id: String, type: String, typeLabel: String, category: String, title: String, summary: String?, routeId: String?,
        userId: String?, at: Instant, place: Pair<Double, Double>?, extra: Map<String, Any?> = emptyMap(),
    ): Map<String, Any?> = mapOf(
        "id" to id, "type" to type, "type_label" to typeLabel, "category" to category, "priority" to if (category == "terrain") 2 else 1,
        "title" to title, "summary" to summary, "route" to routeRef(routeId), "actor" to actor(userId),
        "occurred_at" to at.toString(), "relative_time" to relative(at),
        "location" to place?.let { mapOf("lat" to it.first, "lng" to it.second, "precision" to "public_point") },
    ) + extra

    fun entries(): List<Map<String, Any?>> {
        val passages = Completions.items.map { c ->
            val title = Routes.byId(c.routeId)?.get("title") ?: "un parcours"
            entry(
                "completion-${c.id}", "completion", "Passage", "activite", "${actor(c.userId)?.get("display_name") ?: "Un membre"} a parcouru $title",
                c.distanceMeters?.let { String.format(java.util.Locale.FRANCE, "%.1f km", it / 1000) }, c.routeId, c.userId, instant(c.date), startOf(c.routeId),
                mapOf("xp" to Progression.XP_RULES.getValue("completion")),
            )
        }
        val verified = Missions.verifications.map { v ->
            entry(
                "verification-${v.id}", "mission_verified", "Chemin verifie", "terrain", "Chemin verifie : ${Routes.byId(v.routeId)?.get("title")}",
                "Couverture ${v.coveragePct} %", v.routeId, v.userId, Instant.ofEpochMilli(v.at), startOf(v.routeId),
                mapOf("mission" to mapOf("id" to v.missionId, "minimum_coverage_pct" to Missions.MINIMUM_COVERAGE), "xp" to v.xp),
            )
        }
        val incidents = Explore.activeIncidents().map { i ->
            entry(
                "incident-${i["id"]}", "incident", i["label"]?.toString() ?: "Incident", "terrain",
                "${i["label"] ?: "Incident"} signale", i["description"] as? String, i["route_id"]?.toString(), null, instant(i["reported_at"]),
                (i["lat"] as? Number)?.let { lat -> (i["lng"] as? Number)?.let { lat.toDouble() to it.toDouble() } },
                mapOf(
                    "incident" to mapOf(
                        "id" to i["id"], "status" to i["status"], "confirmations_count" to i["confirmations_count"],
                        "resolved_votes_count" to i["resolved_votes_count"], "can_confirm_with_existing_endpoint" to true,
                    ),
                ),
            )
        }
        val proposed = Proposals.items.map { p ->
            val start = p.track.firstOrNull()?.let { it[0] to it[1] }
                ?: p.body["latitude"]?.toString()?.toDoubleOrNull()?.let { lat -> p.body["longitude"]?.toString()?.toDoubleOrNull()?.let { lat to it } }
            entry(
                "proposal-${p.id}", "route_proposed", "Nouveau parcours", "parcours", "Nouveau parcours propose : ${p.body["title"]}",
                "En attente de moderation", null, p.userId, proposedAt.getOrPut(p.id) { Instant.now() }, start,
            )
        }
        return (passages + verified + incidents + proposed).sortedByDescending { it["occurred_at"] as String }
    }

    fun register() {
        StubServer.route("GET", "$API/community/feed") { call -> json(page(call, entries())) }
        StubServer.route("GET", "$API/community/nearby") { call ->
            val lat = call.query["lat"]?.toDoubleOrNull() ?: return@route error(400, "rest_invalid_param", "lat et lng sont requis.")
            val lng = call.query["lng"]?.toDoubleOrNull() ?: return@route error(400, "rest_invalid_param", "lat et lng sont requis.")
            // radius_km must be whole kilometres; a fractional value fails toIntOrNull and falls
            // back to 15.
            val radius = call.query["radius_km"]?.toIntOrNull() ?: 15
            val near = entries().mapNotNull { e ->
                val place = e["location"] as? Map<*, *> ?: return@mapNotNull null
                val meters = Missions.meters(lat, lng, place["lat"] as Double, place["lng"] as Double)
                if (meters > radius * 1000) return@mapNotNull null
                e + mapOf(
                    "distance_from_user_m" to meters.toInt(),
                    "distance_label" to if (meters < 1000) "${meters.toInt()} m" else "${(meters / 1000).toInt()} km",
                )
            }
            json(page(call, near))
        }
    }

    private fun page(call: Call, all: List<Map<String, Any?>>): Map<String, Any?> {
        // filter=tout, like no filter, keeps every category.
        val filter = call.query["filter"]?.takeIf { it != "tout" }
        val limit = (call.query["limit"]?.toIntOrNull() ?: 30).coerceIn(1, 100)
        // Paging is by offset: with 45 matches, limit 30 and no cursor, next_cursor is 30, and
        // from cursor 30 it is null.
        val cursor = call.query["cursor"]?.toIntOrNull() ?: 0
        val matching = all.filter { filter == null || it["category"] == filter }
        return mapOf(
            "source" to "community", "generated_at" to Instant.now().toString(),
            "items" to matching.drop(cursor).take(limit),
            "next_cursor" to (cursor + limit).takeIf { it < matching.size },
            "filters" to listOf("tout", "terrain", "parcours", "activite"),
            "privacy" to mapOf(
                "live_location_exposed" to false, "private_gps_trace_exposed" to false, "home_or_exact_activity_edges_exposed" to false,
                "phone_or_trusted_contacts_exposed" to false, "tokens_exposed" to false,
                "profile_fields" to listOf("display_name", "avatar", "level"),
            ),
        )
    }
}
