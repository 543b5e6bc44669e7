// Stand-in for the backend's field endpoints used while following a route: incident types, trail
// incidents (reported as JSON or multipart with a photo, confirmed, voted resolved), route completions
// (kept in Completions, keyed by the Idempotency-Key) and live tracking sessions with their private
// link (/live/{token}). State is kept in memory; Incidents.items and Live.sessions are readable by
// the other modules.
package com.lanmevel.stubs

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object Incidents {
    /** slug, label, icon, days before a report expires. */
    val TYPES = listOf(
        listOf("fallen_tree", "Arbre tombe", "!", 30), listOf("closed_path", "Chemin ferme", "!", 30),
        listOf("works", "Travaux", "!", 21), listOf("flooded", "Inondation / eau", "!", 7),
        listOf("mud", "Boue importante", "!", 7), listOf("danger", "Passage dangereux", "!", 21),
        listOf("blocked_access", "Barriere / acces impossible", "!", 30), listOf("gpx_issue", "Erreur de trace GPX", "!", 60),
        listOf("vegetation", "Vegetation importante", "!", 14), listOf("other", "Autre", "+", 14),
    )

    class Incident(
        val id: Int, val userId: String, val routeId: String, val type: List<Any>, val lat: Double, val lng: Double,
        val accuracy: Double?, val distanceTravelled: Double?, val description: String?, val photoUrl: String?,
        val key: String, val reportedAt: Instant,
    ) {
        val confirmedBy = CopyOnWriteArrayList<String>()
        val resolvedBy = CopyOnWriteArrayList<String>()
        var lastConfirmedAt: Instant? = null
        val expiresAt: Instant get() = (lastConfirmedAt ?: reportedAt).plus(Duration.ofDays((type[3] as Int).toLong()))

        /** PENDING until another member confirms it, RESOLVED once resolved votes outnumber confirmations. */
        val status: String
            get() = when {
                resolvedBy.size > confirmedBy.size -> "RESOLVED"
                Instant.now().isAfter(expiresAt) -> "EXPIRED"
                confirmedBy.isEmpty() -> "PENDING"
                else -> "ACTIVE"
            }
    }

    val items = CopyOnWriteArrayList<Incident>()
    private val nextId = AtomicInteger(1)
    private val photos = ConcurrentHashMap<String, ByteArray>()
    private const val API = Routes.API

    private fun age(at: Instant?): String? = at?.let {
        val minutes = Duration.between(it, Instant.now()).toMinutes()
        when {
            minutes < 1 -> "a l'instant"
            minutes < 60 -> "il y a $minutes min"
            minutes < 48 * 60 -> "il y a ${minutes / 60} h"
            else -> "il y a ${minutes / 1440} j"
        }
    }

    fun toJson(incident: Incident): Map<String, Any?> = mapOf(
        "id" to incident.id, "route_id" to incident.routeId.toLongOrNull(), "incident_type" to incident.type[0],
        "label" to incident.type[1], "icon" to incident.type[2], "status" to incident.status,
        "lat" to incident.lat, "lng" to incident.lng, "accuracy" to incident.accuracy,
        "distance_travelled" to incident.distanceTravelled, "description" to incident.description,
        "photo" to incident.photoUrl?.let { mapOf("attachment_id" to incident.id, "url" to StubServer.baseUrl + it, "width" to null, "height" to null, "alt" to incident.type[1]) },
        "reported_at" to incident.reportedAt.toString(), "reported_age" to age(incident.reportedAt),
        "last_confirmed_at" to incident.lastConfirmedAt?.toString(), "last_confirmed_age" to age(incident.lastConfirmedAt),
        "expires_at" to incident.expiresAt.toString(), "confirmations_count" to incident.confirmedBy.size,
        "resolved_votes_count" to incident.resolvedBy.size,
        "reliability" to when { incident.confirmedBy.size >= 2 -> "high"; incident.confirmedBy.size == 1 -> "medium"; else -> "low" },
    )

    private fun report(call: Call, userId: String): Reply {
        val routeId = call.params.getValue("routeId")
        if (Routes.byId(routeId) == null) return error(404, "rest_route_invalid_id", "Parcours introuvable.")
        val multipart = call.header("Content-Type")?.startsWith("multipart/") == true
        val field: (String) -> String? = if (multipart) { name -> call.parts[name]?.text } else { name -> call.json[name]?.toString() }
        val type = TYPES.firstOrNull { it[0] == field("incident_type") } ?: return error(400, "invalid_type", "Type de signalement inconnu.")
        val lat = field("lat")?.toDoubleOrNull()
        val lng = field("lng")?.toDoubleOrNull()
        val key = field("idempotency_key")
        if (lat == null || lng == null || key.isNullOrBlank()) return error(400, "invalid_incident", "Position et cle requises.")
        items.firstOrNull { it.userId == userId && it.key == key }?.let { return json(toJson(it)) }
        val id = nextId.getAndIncrement()
        val photo = call.parts["photo"]?.takeIf { multipart && it.bytes.isNotEmpty() }?.let { part ->
            photos["$id.jpg"] = part.bytes
            "/wp-content/uploads/incidents/$id.jpg"
        }
        val incident = Incident(
            id, userId, routeId, type, lat, lng, field("accuracy")?.toDoubleOrNull(), field("distance_travelled")?.toDoubleOrNull(),
            field("description")?.take(500), photo, key,
            field("timestamp")?.toLongOrNull()?.let { Instant.ofEpochSecond(it) }?.takeIf { !it.isAfter(Instant.now()) } ?: Instant.now(),
        )
        items += incident
        return json(toJson(incident), 201)
    }

    private fun vote(call: Call, resolved: Boolean): Reply {
        val userId = call.userId ?: return Tracking.unauthorized()
        val incident = items.firstOrNull { it.id.toString() == call.params["id"] } ?: return error(404, "not_found", "Signalement introuvable.")
        val (votes, others) = if (resolved) incident.resolvedBy to incident.confirmedBy else incident.confirmedBy to incident.resolvedBy
        others.remove(userId)
        if (userId !in votes) votes += userId
        if (!resolved) incident.lastConfirmedAt = Instant.now()
        return json(toJson(incident))
    }

    fun open() = items.filter { it.status in setOf("PENDING", "ACTIVE") }

    fun register() {
        Explore.incidents = { open().map(::toJson) }
        StubServer.route("GET", "$API/incidents/types") {
            json(TYPES.map { mapOf("slug" to it[0], "label" to it[1], "icon" to it[2], "expires_days" to it[3]) })
        }
        StubServer.route("GET", "$API/routes/{routeId}/incidents") { call ->
            json(open().filter { it.routeId == call.params["routeId"] }.map(::toJson))
        }
        StubServer.route("POST", "$API/routes/{routeId}/incidents") { call ->
            call.userId?.let { report(call, it) } ?: Tracking.unauthorized()
        }
        StubServer.route("POST", "$API/incidents/{id}/confirm") { call -> vote(call, resolved = false) }
        StubServer.route("POST", "$API/incidents/{id}/resolved") { call -> vote(call, resolved = true) }
        StubServer.route("GET", "/wp-content/uploads/incidents/{file}") { call ->
            photos[call.params["file"]]?.let { Reply(200, it, "image/jpeg") } ?: error(404, "not_found", "Photo introuvable.")
        }
    }
}

object Live {
    class Session(val id: Long, val userId: String, val token: String, val routeId: Long?, val deviceName: String?, val expiresAt: Instant) {
        @Volatile var status = "ACTIVE"
        @Volatile var lastUpdateAt: Instant? = null
        val positions = CopyOnWriteArrayList<Map<String, Any?>>()
    }

    const val HOURS = 12L
    val sessions = ConcurrentHashMap<Long, Session>()
    private val nextId = AtomicLong(500)
    private const val API = Routes.API

    private fun toJson(session: Session) = mapOf(
        "session_id" to session.id, "public_url" to "${StubServer.baseUrl}/live/${session.token}",
        "status" to if (session.status == "ACTIVE" && Instant.now().isAfter(session.expiresAt)) "EXPIRED" else session.status,
        "expires_at" to session.expiresAt.toString(), "last_update_at" to session.lastUpdateAt?.toString(),
    )

    private fun owned(call: Call, block: (Session) -> Reply): Reply {
        val userId = call.userId ?: return Tracking.unauthorized()
        val session = call.params["id"]?.toLongOrNull()?.let { sessions[it] }?.takeIf { it.userId == userId }
            ?: return error(404, "not_found", "Session live introuvable.")
        return block(session)
    }

    fun register() {
        StubServer.route("POST", "$API/live-sessions") { call ->
            val userId = call.userId ?: return@route Tracking.unauthorized()
            val routeId = (call.json["route_id"] as? Number)?.toLong()
            val session = Session(
                nextId.getAndIncrement(), userId, UUID.randomUUID().toString().replace("-", ""), routeId,
                call.json["device_name"]?.toString(), Instant.now().plus(Duration.ofHours(HOURS)),
            )
            sessions[session.id] = session
            json(toJson(session), 201)
        }
        StubServer.route("GET", "$API/live-sessions/{id}") { call -> owned(call) { json(toJson(it)) } }
        StubServer.route("POST", "$API/live-sessions/{id}/position") { call ->
            owned(call) { session ->
                if (toJson(session)["status"] != "ACTIVE") return@owned error(409, "live_closed", "Ce partage n'est plus actif.")
                val lat = (call.json["lat"] as? Number)?.toDouble()
                val lng = (call.json["lng"] as? Number)?.toDouble()
                if (lat == null || lng == null) return@owned error(400, "invalid_position", "Position requise.")
                session.positions += call.json
                session.lastUpdateAt = Instant.now()
                json(toJson(session))
            }
        }
        StubServer.route("POST", "$API/live-sessions/{id}/finish") { call ->
            owned(call) { session -> if (session.status == "ACTIVE") session.status = "FINISHED"; json(toJson(session)) }
        }
        StubServer.route("POST", "$API/live-sessions/{id}/revoke") { call ->
            owned(call) { session -> session.status = "REVOKED"; json(toJson(session)) }
        }
        // The private link the contacts receive by SMS: the last position while the session is shared.
        StubServer.route("GET", "/live/{token}") { call ->
            val session = sessions.values.firstOrNull { it.token == call.params["token"] && it.status != "REVOKED" }
                ?: return@route error(404, "not_found", "Lien live introuvable ou revoque.")
            val last = session.positions.lastOrNull()
            json(toJson(session) - "public_url" + mapOf("route_id" to session.routeId, "position" to last?.filterKeys { it in setOf("lat", "lng", "accuracy", "timestamp", "distance_travelled") }))
        }
    }
}

object Tracking {
    private const val API = Routes.API
    private val nextCompletionId = AtomicInteger(1)

    fun unauthorized() = error(401, "rest_not_logged_in", "Connexion requise.")

    private fun earnedBadges(userId: String) = Progression.badges(userId).filter { it["earned"] == true }

    fun register() {
        Incidents.register()
        Live.register()
        StubServer.route("POST", "$API/routes/{routeId}/completion") { call ->
            val userId = call.userId ?: return@route unauthorized()
            val routeId = call.params.getValue("routeId")
            if (Routes.byId(routeId) == null) return@route error(404, "rest_route_invalid_id", "Parcours introuvable.")
            val key = call.header("Idempotency-Key") ?: call.json["client_request_id"]?.toString()
            if (key.isNullOrBlank()) return@route error(400, "missing_idempotency_key", "Cle d'idempotence requise.")
            val existing = Completions.items.firstOrNull { it.userId == userId && it.clientRequestId == key }
            val before = earnedBadges(userId).map { it["key"] }
            val completion = existing ?: Completions.Completion(
                nextCompletionId.getAndIncrement(), userId, routeId,
                call.json["date"]?.toString()?.takeIf { runCatching { LocalDate.parse(it) }.isSuccess } ?: LocalDate.now().toString(),
                key, (call.json["distance_m"] as? Number)?.toDouble(), (call.json["duration_s"] as? Number)?.toInt(),
                (call.json["accepted_points"] as? Number)?.toInt(), (call.json["coverage_pct"] as? Number)?.toInt()?.coerceIn(0, 100),
            ).also { Completions.items += it }
            val mine = Completions.of(userId)
            val coverage = completion.coveragePercent
            json(
                mapOf(
                    "completion_id" to completion.id, "route_id" to routeId.toLongOrNull(), "date" to completion.date,
                    "created" to (existing == null), "duplicate" to (existing != null),
                    "profile" to mapOf(
                        "completed_routes_count" to mine.map { it.routeId }.distinct().size,
                        "completion_total" to Completions.items.count { it.routeId == routeId },
                    ),
                    "terrain_verification" to mapOf("verified" to ((coverage ?: 0) >= 80), "coverage_pct" to coverage, "source" to "gps_track"),
                    "new_badges" to earnedBadges(userId).filter { it["key"] !in before }.map { mapOf("key" to it["key"], "label" to it["label"]) },
                ),
                if (existing == null) 201 else 200,
            )
        }
    }
}
