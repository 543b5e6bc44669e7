// Stand-in for the backend's route proposal endpoints: media/upload (GPX and photos kept in memory,
// a GPX's distance, climb and ends detected), routes/duplicates (candidates computed from the geometry
// of the stored routes' GPX files and of earlier proposals) and routes/propose (stored for moderation,
// refused with 409 and the candidates when a close duplicate is not acknowledged). Proposals.items
// holds the stored proposals.
package com.lanmevel.stubs

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Keeps uploaded media and stored proposals in memory only, both numbered from one shared counter
 * that starts at 7000, so a media id and a proposal id never coincide within a run. A proposal
 * finds its trace through gpx_attachment_id, which must name an upload of type gpx. Duplicate
 * candidates come from score. When the proposal's GPX is known, score weighs how much of the track
 * overlaps. Otherwise it uses only the start, the end and the announced distance. Candidates
 * scoring under 50 are dropped. A repeated propose by the same user with the same
 * client_request_id returns the stored proposal without scoring it again.
 */
object Proposals {
    class Media(val id: Int, val userId: String, val type: String, val name: String, val bytes: ByteArray)
    class Proposal(val id: Int, val userId: String, val clientRequestId: String, val body: Map<String, Any?>, val track: List<DoubleArray>)
    class Candidate(val type: String, val id: Int, val routeId: Int, val title: String, val url: String, val score: Int, val status: String, val signals: List<String>)

    /** Above this score a proposal is refused until the duplicate is acknowledged. */
    const val BLOCKING_SCORE = 70
    const val CANDIDATE_SCORE = 50
    const val NEAR_METERS = 250.0

    val media = ConcurrentHashMap<Int, Media>()
    val items = CopyOnWriteArrayList<Proposal>()
    private val nextId = AtomicInteger(7000)
    private const val API = Routes.API

    fun track(gpx: String): List<DoubleArray> =
        Regex("<trkpt[^>]*?lat=\"([-0-9.]+)\"[^>]*?lon=\"([-0-9.]+)\"").findAll(gpx)
            .map { doubleArrayOf(it.groupValues[1].toDouble(), it.groupValues[2].toDouble()) }.toList()

    fun meters(a: DoubleArray, b: DoubleArray): Double {
        val dLat = Math.toRadians(b[0] - a[0])
        val dLng = Math.toRadians(b[1] - a[1])
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a[0])) * cos(Math.toRadians(b[0])) * sin(dLng / 2).pow(2)
        return 2 * 6_371_000.0 * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    fun length(track: List<DoubleArray>) = track.zipWithNext().sumOf { (a, b) -> meters(a, b) }

    /** "12,35 km" or "12.35" -> 12350 m. */
    private fun km(text: Any?): Double? = text?.toString()?.replace(',', '.')?.let { Regex("[0-9.]+").find(it)?.value?.toDoubleOrNull() }?.times(1000)

    private fun point(lat: Any?, lng: Any?): DoubleArray? {
        val la = lat?.toString()?.toDoubleOrNull() ?: return null
        val ln = lng?.toString()?.toDoubleOrNull() ?: return null
        return doubleArrayOf(la, ln)
    }

    private fun uploadedTrack(body: Map<String, Any?>): List<DoubleArray> =
        (body["gpx_attachment_id"] as? Number)?.toInt()?.let { media[it] }?.takeIf { it.type == "gpx" }?.let { track(String(it.bytes)) }.orEmpty()

    /**
     * Compares the proposal with one existing track. With the proposal's own GPX uploaded, the share of
     * its points lying within NEAR_METERS of the existing track weighs most; without it (the check
     * before upload), the start, the end and the distance announced in the request are compared.
     */
    fun score(body: Map<String, Any?>, proposalTrack: List<DoubleArray>, existing: List<DoubleArray>): Pair<Int, List<String>> {
        if (existing.size < 2) return 0 to emptyList()
        val start = proposalTrack.firstOrNull() ?: point(body["gpx_start_lat"] ?: body["latitude"], body["gpx_start_lng"] ?: body["longitude"])
        val end = proposalTrack.lastOrNull() ?: point(body["gpx_end_lat"], body["gpx_end_lng"])
        val distance = if (proposalTrack.size >= 2) length(proposalTrack) else km(body["gpx_distance_detected"] ?: body["distance"])
        val signals = mutableListOf<String>()
        val startNear = start != null && meters(start, existing.first()) <= NEAR_METERS
        val endNear = end != null && meters(end, existing.last()) <= NEAR_METERS
        val lengthClose = distance != null && abs(distance - length(existing)) <= 0.15 * max(distance, length(existing))
        if (startNear) signals += "depart_proche"
        if (endNear) signals += "arrivee_proche"
        if (lengthClose) signals += "distance_similaire"
        if (proposalTrack.size < 2) return (40 * b(startNear) + 30 * b(endNear) + 30 * b(lengthClose)) to signals
        val step = max(1, existing.size / 400)
        val sampled = existing.filterIndexed { index, _ -> index % step == 0 }
        val overlap = proposalTrack.count { p -> sampled.any { meters(p, it) <= NEAR_METERS / 2 } }.toDouble() / proposalTrack.size
        if (overlap >= 0.5) signals += "trace_commune_${(overlap * 100).toInt()}pct"
        return (70 * overlap + 15 * b(startNear) + 15 * b(lengthClose)).toInt() to signals
    }

    private fun b(value: Boolean) = if (value) 1 else 0

    fun candidates(body: Map<String, Any?>, userId: String?): List<Candidate> {
        val proposalTrack = uploadedTrack(body)
        val fromRoutes = Routes.all.mapNotNull { route ->
            val file = Routes.gpxFile(route) ?: return@mapNotNull null
            val (score, signals) = score(body, proposalTrack, track(file.readText()))
            val id = (route["id"] as? Number)?.toInt() ?: return@mapNotNull null
            Candidate("route", id, id, route["title"].toString(), "${StubServer.baseUrl}/parcours/${route["slug"]}", score, "publish", signals)
        }
        val fromProposals = items.filter { it.clientRequestId != body["client_request_id"] || it.userId != userId }.map { proposal ->
            val (score, signals) = score(body, proposalTrack, proposal.track)
            Candidate("proposal", proposal.id, 0, proposal.body["title"].toString(), "", score, "pending", signals)
        }
        return (fromRoutes + fromProposals).filter { it.score >= CANDIDATE_SCORE }.sortedByDescending { it.score }
    }

    private fun json(candidate: Candidate) = mapOf(
        "id" to candidate.id, "route_id" to candidate.routeId, "type" to candidate.type, "title" to candidate.title,
        "url" to candidate.url, "score" to candidate.score, "status" to candidate.status, "signals" to candidate.signals,
    )

    fun register() {
        StubServer.route("POST", "$API/media/upload") { call ->
            val userId = call.userId ?: return@route Tracking.unauthorized()
            val file = call.parts["file"]?.takeIf { it.bytes.isNotEmpty() } ?: return@route error(400, "missing_file", "Fichier manquant.")
            val type = call.parts["type"]?.text?.trim().orEmpty().ifBlank { "photo" }
            val id = nextId.getAndIncrement()
            media[id] = Media(id, userId, type, file.filename ?: "media-$id", file.bytes)
            val track = if (type == "gpx") track(String(file.bytes)) else emptyList()
            if (type == "gpx" && track.size < 2) return@route error(400, "invalid_gpx", "GPX sans trace exploitable.")
            val detected = track.takeIf { it.size >= 2 }?.let {
                val f = { v: Double -> String.format(Locale.US, "%.7f", v) }
                mapOf(
                    "distance" to String.format(Locale.FRANCE, "%.2f km", length(it) / 1000), "denivele" to null,
                    "start_lat" to f(it.first()[0]), "start_lng" to f(it.first()[1]), "end_lat" to f(it.last()[0]), "end_lng" to f(it.last()[1]),
                )
            }
            json(mapOf("attachment_id" to id, "type" to type, "url" to "${StubServer.baseUrl}/wp-content/uploads/media/$id", "detected" to detected), 201)
        }
        StubServer.route("GET", "/wp-content/uploads/media/{id}") { call ->
            call.params["id"]?.toIntOrNull()?.let { media[it] }?.let { Reply(200, it.bytes, if (it.type == "gpx") "application/gpx+xml" else "image/jpeg") }
                ?: error(404, "not_found", "Media introuvable.")
        }
        StubServer.route("POST", "$API/routes/duplicates") { call ->
            json(mapOf("candidates" to candidates(call.json, call.userId).map(::json)))
        }
        StubServer.route("POST", "$API/routes/propose") { call ->
            val userId = call.userId ?: return@route Tracking.unauthorized()
            val body = call.json
            val requestId = body["client_request_id"]?.toString().orEmpty()
            if (body["title"]?.toString().isNullOrBlank() || requestId.isBlank()) return@route error(400, "invalid_proposal", "Titre requis.")
            items.firstOrNull { it.userId == userId && it.clientRequestId == requestId }?.let { stored ->
                return@route json(answer(stored, idempotent = true, candidates = emptyList()))
            }
            val track = uploadedTrack(body)
            if (track.size < 2) return@route error(400, "missing_gpx", "Trace GPX manquante.")
            val candidates = candidates(body, userId)
            if (body["duplicate_ack"] != true && candidates.any { it.score >= BLOCKING_SCORE }) {
                return@route json(mapOf("code" to "duplicate_route", "candidates" to candidates.map(::json)), 409)
            }
            val proposal = Proposal(nextId.getAndIncrement(), userId, requestId, body, track)
            items += proposal
            json(answer(proposal, idempotent = false, candidates = candidates), 201)
        }
    }

    private fun answer(proposal: Proposal, idempotent: Boolean, candidates: List<Candidate>) = mapOf(
        "id" to proposal.id, "status" to "pending", "moderation" to "pending_review", "idempotent" to idempotent,
        "url" to "${StubServer.baseUrl}/proposition/${proposal.id}", "candidates" to candidates.map(::json),
    )
}
