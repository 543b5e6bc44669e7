// Stand-in for the backend's events endpoints: events (list with filters and paging), events/nearby,
// events/map, events/{id}, create, update, cancel, participation, me/events and me/event-preferences.
// Events start from stubs/server/data/events.json (dates given as days from today) and live in
// memory with what users create, their participations and their preferences.
package com.lanmevel.stubs

import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object Events {
    private const val API = Routes.API
    private val RADII = setOf(10, 25, 50, 100)
    private val events = linkedMapOf<Int, MutableMap<String, Any?>>()
    private val participations = mutableMapOf<Int, MutableMap<String, String>>() // event -> user -> status
    private val preferences = mutableMapOf<String, Map<String, Any?>>()
    private var nextId = 1000

    fun register() {
        // Seeds load only on the first register, so registering again keeps created events.
        if (events.isEmpty()) load()
        val r = StubServer::route
        r("GET", "$API/events") { call -> sync { list(call) } }
        r("GET", "$API/events/nearby") { call -> sync { nearby(call) } }
        r("GET", "$API/events/map") { call -> sync { map(call) } }
        r("GET", "$API/events/{id}") { call -> sync { visible(call)?.let { json(dto(it)) } ?: notFound() } }
        r("POST", "$API/events") { call -> sync { withUser(call) { save(call, null) } } }
        r("POST", "$API/events/{id}") { call -> sync { owned(call) { save(call, it) } } }
        r("POST", "$API/events/{id}/cancel") { call ->
            sync { owned(call) { it["status"] = "cancelled"; json(dto(it)) } }
        }
        r("POST", "$API/events/{id}/participation") { call -> sync { withUser(call) { participate(call, it) } } }
        r("GET", "$API/me/events") { call -> sync { withUser(call) { json(mapOf("items" to mine(it, call.query["kind"]).map(::dto))) } } }
        r("GET", "$API/me/event-preferences") { call -> sync { withUser(call) { json(prefs(it)) } } }
        r("POST", "$API/me/event-preferences") { call ->
            sync {
                withUser(call) { user ->
                    val radius = (call.json["radius_km"] as? Number)?.toInt()
                    if (radius !in RADII) return@withUser error(400, "rest_invalid_param", "Rayon invalide.")
                    preferences[user] = mapOf(
                        "notifications_enabled" to (call.json["notifications_enabled"] != false),
                        "radius_km" to radius,
                        "activities" to (call.json["activities"] as? List<*>).orEmpty().map { it.toString() },
                    )
                    json(prefs(user))
                }
            }
        }
    }

    /**
     * Every route handler and publish run under this object's lock, since the maps here are plain
     * and not thread-safe.
     */
    private fun <T> sync(block: () -> T): T = synchronized(this) { block() }

    /** The back office's review, which the app takes no part in: publishes a submitted event. */
    fun publish(id: String) = sync { events.getValue(id.toInt())["status"] = "published" }

    private fun list(call: Call): Reply {
        val q = call.query
        val from = q["date_from"]?.takeIf { it.isNotBlank() }
        val to = q["date_to"]?.takeIf { it.isNotBlank() }
        // Without date_from, only events from today's midnight on pass; the bounds compare as
        // yyyy-MM-dd text, which orders like dates.
        val found = events.values.filter { e ->
            published(e) && (if (from == null) upcoming(e) else day(e) >= from) && (to == null || day(e) <= to) &&
                listOf("activity_type", "event_type", "price_type").all { q[it].isNullOrBlank() || e[it] == q[it] } &&
                (q["route_id"].isNullOrBlank() || e["route_id"]?.toString() == q["route_id"])
        }.sortedBy { start(it) }
        val perPage = (q["per_page"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        // total_pages rounds up and is at least 1: 45 events at 20 per page gives 3, and none
        // gives 1.
        return json(
            mapOf(
                "page" to page, "per_page" to perPage, "total" to found.size,
                "total_pages" to maxOf(1, (found.size + perPage - 1) / perPage),
                "items" to found.drop((page - 1) * perPage).take(perPage).map(::dto),
            )
        )
    }

    private fun nearby(call: Call): Reply {
        val lat = call.query["lat"]?.toDoubleOrNull() ?: return error(400, "rest_missing_param", "lat requis.")
        val lng = call.query["lng"]?.toDoubleOrNull() ?: return error(400, "rest_missing_param", "lng requis.")
        val radius = call.query["radius_km"]?.toDoubleOrNull() ?: 50.0
        val perPage = (call.query["per_page"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val found = events.values.filter { published(it) && upcoming(it) }
            .map { it to km(lat, lng, num(it["latitude"]), num(it["longitude"])) }
            .filter { it.second <= radius }
            .sortedBy { it.second }
        val items = found.take(perPage).map { (e, d) -> dto(e) + ("distance_from_user_km" to Math.round(d * 10) / 10.0) }
        return json(mapOf("page" to 1, "per_page" to perPage, "total" to found.size, "total_pages" to 1, "items" to items))
    }

    private fun map(call: Call): Reply {
        val box = call.query["bbox"]?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 4 }
        val limit = (call.query["limit"]?.toIntOrNull() ?: 200).coerceIn(1, 500)
        // bbox is minLng,minLat,maxLng,maxLat; events without numeric coordinates get NaN and fall
        // outside every box.
        val items = events.values.filter { e ->
            published(e) && upcoming(e) &&
                (box == null || (num(e["longitude"]) in box[0]..box[2] && num(e["latitude"]) in box[1]..box[3]))
        }.sortedBy { start(it) }.take(limit).map { e ->
            mapOf(
                "event_id" to e["id"], "title" to e["title"], "lat" to e["latitude"], "lng" to e["longitude"],
                "event_type" to e["event_type"], "activity_type" to e["activity_type"], "start_datetime" to e["start_datetime"],
                "price_type" to e["price_type"], "price" to e["price"],
                "organizer_verified" to ((e["organizer"] as Map<*, *>)["verified"] == true),
            )
        }
        return json(mapOf("items" to items, "returned" to items.size, "max_items" to limit))
    }

    private fun save(call: Call, existing: MutableMap<String, Any?>?): Reply {
        val body = call.json
        val title = (body["title"] as? String)?.trim().orEmpty()
        val start = (body["start_datetime"] as? String)?.let(::parseDate)
        val lat = (body["latitude"] as? Number)?.toDouble()
        val lng = (body["longitude"] as? Number)?.toDouble()
        if (title.isEmpty() || start == null || lat == null || lng == null) {
            return error(400, "rest_invalid_param", "Titre, date et coordonnees requis.")
        }
        val event = existing ?: mutableMapOf<String, Any?>(
            "id" to nextId++,
            "organizer" to mapOf("id" to call.userId?.toLongOrNull(), "name" to body["organizer_name"], "type" to body["organizer_type"], "verified" to false),
            "owner" to call.userId,
        )
        SAVED_KEYS.forEach { key -> event[key] = body[key] }
        event["title"] = title
        event["start_datetime"] = ISO_LOCAL_DATE_TIME.format(start)
        event["end_datetime"] = null
        // Every save, new or edited, puts the event back to pending_review and clears end_datetime
        // until publish runs.
        event["status"] = "pending_review"
        event["route_id"] = (body["route_id"] as? String)?.toIntOrNull()
        event["elevation_gain_m"] = (body["elevation_gain_m"] as? Number)?.toInt()
        events[event["id"] as Int] = event
        return json(dto(event), if (existing == null) 201 else 200)
    }

    private fun participate(call: Call, user: String): Reply {
        val event = visible(call) ?: return notFound()
        val status = call.json["status"] as? String
        if (status !in setOf("interested", "going", "cancelled")) return error(400, "rest_invalid_param", "Statut invalide.")
        if (event["status"] == "cancelled" && status != "cancelled") return error(409, "event_cancelled", "Evenement annule.")
        val byUser = participations.getOrPut(event["id"] as Int) { mutableMapOf() }
        // Cancelling removes the user's entry rather than storing a cancelled status, so counts
        // only ever see interested and going.
        if (status == "cancelled") byUser.remove(user) else byUser[user] = status!!
        return json(mapOf("event_id" to event["id"], "user_id" to user.toLongOrNull(), "status" to status, "counts" to counts(event)))
    }

    private fun mine(user: String, kind: String?): List<Map<String, Any?>> {
        val mine = events.values.filter { it["owner"] == user || participations[it["id"] as Int]?.containsKey(user) == true }
        return when (kind) {
            "past" -> mine.filterNot(::upcoming).sortedByDescending { start(it) }
            "upcoming" -> mine.filter(::upcoming).sortedBy { start(it) }
            else -> mine.sortedBy { start(it) }
        }
    }

    private fun prefs(user: String): Map<String, Any?> =
        preferences[user] ?: mapOf("notifications_enabled" to true, "radius_km" to 50, "activities" to listOf("all"))

    private fun dto(e: Map<String, Any?>): Map<String, Any?> {
        val routeId = e["route_id"]
        val route = routeId?.let { Routes.byId(it.toString()) }
        return e.filterKeys { it != "owner" } + mapOf(
            "url" to "https://hikeroute.example/events/${e["id"]}",
            "currency" to "EUR",
            "participations" to counts(e),
            "route" to routeId?.let { mapOf("id" to it, "title" to route?.get("title"), "url" to null) },
        )
    }

    private fun counts(e: Map<String, Any?>): Map<String, Int> {
        val statuses = participations[e["id"] as Int]?.values.orEmpty()
        return mapOf("going_count" to statuses.count { it == "going" }, "interested_count" to statuses.count { it == "interested" })
    }

    private fun visible(call: Call): MutableMap<String, Any?>? {
        val event = call.params["id"]?.toIntOrNull()?.let { events[it] } ?: return null
        // An owner sees their own pending event; anyone else gets 404 until it is published or
        // cancelled.
        return event.takeIf { published(it) || it["status"] == "cancelled" || it["owner"] == call.userId }
    }

    private fun owned(call: Call, block: (MutableMap<String, Any?>) -> Reply): Reply = withUser(call) { user ->
        val event = call.params["id"]?.toIntOrNull()?.let { events[it] } ?: return@withUser notFound()
        if (event["owner"] != user) error(403, "rest_forbidden", "Action non autorisee.") else block(event)
    }

    private fun withUser(call: Call, block: (String) -> Reply): Reply =
        call.userId?.let(block) ?: error(401, "rest_not_logged_in", "Connexion requise.")

    private fun notFound() = error(404, "rest_event_invalid_id", "Evenement introuvable.")

    private fun published(e: Map<String, Any?>) = e["status"] == "published"
    private fun start(e: Map<String, Any?>) = LocalDateTime.parse(e["start_datetime"] as String)
    /**
     * Upcoming means starting from midnight today in the JVM's default time zone, so an event
     * earlier today still counts.
     */
    private fun upcoming(e: Map<String, Any?>) = !start(e).isBefore(LocalDate.now().atStartOfDay())
    private fun day(e: Map<String, Any?>) = (e["start_datetime"] as String).take(10)
    private fun num(value: Any?) = (value as? Number)?.toDouble() ?: Double.NaN

    /** "2026-06-01 09:00", "2026-06-01T09:00:00" or "2026-06-01". */
    private fun parseDate(text: String): LocalDateTime? = runCatching {
        // A space becomes T so the spaced form parses as ISO; a ten-character text is a bare date,
        // taken at midnight.
        val t = text.trim().replace(' ', 'T')
        if (t.length == 10) LocalDate.parse(t).atStartOfDay() else LocalDateTime.parse(t)
    }.getOrNull()

    private fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        // Haversine distance on a sphere of radius 6371 km, in kilometres.
        return 2 * 6371.0 * asin(sqrt(a))
    }

    private val SAVED_KEYS = listOf(
        "description", "event_type", "activity_type", "meeting_point_name", "latitude", "longitude", "city", "department",
        "distance_km", "difficulty", "price_type", "price", "registration_type", "registration_url",
    )

    @Suppress("UNCHECKED_CAST")
    private fun load() {
        val list = Json.parse(File(StubServer.dataDir, "events.json").readText()) as List<Map<String, Any?>>
        list.forEach { seed ->
            val e = (Routes.whole(seed) as Map<String, Any?>).toMutableMap()
            // Seed dates move with today: start_in_days 3 with start_time 09:00 starts three days
            // from now at 09:00 and ends its hours later.
            val day = LocalDate.now().plusDays((e.remove("start_in_days") as Number).toLong())
            val start = day.atTime(LocalTime.parse(e.remove("start_time") as String))
            e["start_datetime"] = ISO_LOCAL_DATE_TIME.format(start)
            e["end_datetime"] = ISO_LOCAL_DATE_TIME.format(start.plusHours((e.remove("hours") as Number).toLong()))
            e["id"] = (e["id"] as Number).toInt()
            events[e["id"] as Int] = e
        }
    }
}
