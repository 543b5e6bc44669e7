// Stand-in for the backend's route catalogue (GET routes, routes/map, routes/{id}) and for the GPX
// files its routes link to. The routes are read from stubs/server/data/routes.json (RouteDto JSON)
// and their GPX files from stubs/server/data/gpx/; other modules read and add routes through Routes.
package com.lanmevel.stubs

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

object Routes {
    const val API = "/wp-json/mobile-app/v1"
    private const val GPX_PATH = "/wp-content/uploads/gpx/"

    /** The stored routes as RouteDto JSON maps (download_url relative to this server). */
    val all: MutableList<MutableMap<String, Any?>> = CopyOnWriteArrayList()

    fun byId(id: String): MutableMap<String, Any?>? =
        all.firstOrNull { it["api_id"]?.toString() == id || it["id"]?.toString() == id }

    fun startLat(route: Map<String, Any?>): Double? = ((route["location"] as? Map<*, *>)?.get("start_lat") as? Number)?.toDouble()
    fun startLng(route: Map<String, Any?>): Double? = ((route["location"] as? Map<*, *>)?.get("start_lng") as? Number)?.toDouble()

    /** The route's GPX file in stubs/server/data/gpx, if it has one. */
    fun gpxFile(route: Map<String, Any?>): File? {
        val url = (route["gpx"] as? Map<*, *>)?.get("download_url") as? String ?: return null
        return File(StubServer.dataDir, "gpx/" + url.substringAfterLast('/')).takeIf { it.isFile }
    }

    /** A route as the app receives it: links made absolute on this server. */
    fun toDto(route: Map<String, Any?>): Map<String, Any?> {
        val gpx = route["gpx"] as? Map<*, *> ?: return route
        val url = gpx["download_url"] as? String
        if (url == null || !url.startsWith("/")) return route
        return route + ("gpx" to gpx + ("download_url" to StubServer.baseUrl + url))
    }

    fun register() {
        if (all.isEmpty()) load()
        StubServer.route("GET", "$API/routes") { call ->
            val perPage = (call.query["per_page"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
            val page = (call.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
            val totalPages = maxOf(1, (all.size + perPage - 1) / perPage)
            json(
                mapOf(
                    "page" to page, "per_page" to perPage, "total" to all.size, "total_pages" to totalPages,
                    "items" to all.drop((page - 1) * perPage).take(perPage).map(::toDto),
                )
            )
        }
        StubServer.route("GET", "$API/routes/map") { call ->
            val box = call.query["bbox"]?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 4 }
            val maxItems = (call.query["max_items"]?.toIntOrNull() ?: 500).coerceIn(1, 1000)
            val inside = all.filter { route ->
                val lat = startLat(route) ?: return@filter false
                val lng = startLng(route) ?: return@filter false
                box == null || (lng in box[0]..box[2] && lat in box[1]..box[3])
            }
            val items = inside.take(maxItems).map { route ->
                val point = route.filterKeys { it in POINT_KEYS }.toMutableMap()
                point["lat"] = startLat(route)
                point["lng"] = startLng(route)
                point["thumbnail_url"] = (route["cover_image"] as? Map<*, *>)?.get("url")
                point
            }
            json(
                mapOf(
                    "items" to items, "total" to inside.size, "returned" to items.size, "max_items" to maxItems,
                    "too_many_results" to (inside.size > maxItems), "zoom_required" to false, "limited" to (inside.size > maxItems),
                )
            )
        }
        StubServer.route("GET", "$API/routes/{id}") { call ->
            byId(call.params.getValue("id"))?.let { json(toDto(it)) }
                ?: error(404, "rest_route_invalid_id", "Parcours introuvable.")
        }
        StubServer.route("GET", "$GPX_PATH{file}") { call ->
            val file = File(StubServer.dataDir, "gpx/" + call.params.getValue("file"))
            if (file.isFile) Reply(200, file.readBytes(), "application/gpx+xml") else error(404, "not_found", "Fichier introuvable.")
        }
    }

    private val POINT_KEYS = setOf(
        "id", "api_id", "title", "origin", "source", "source_id", "source_type", "source_name", "source_url", "license",
        "attribution", "source_updated_at", "synced_at", "verification_status", "difficulty", "activities",
    )

    @Suppress("UNCHECKED_CAST")
    private fun load() {
        val list = Json.parse(File(StubServer.dataDir, "routes.json").readText()) as List<Map<String, Any?>>
        list.forEach { all += (whole(it) as Map<String, Any?>).toMutableMap() }
    }

    /** JSON numbers come back as doubles; whole ones are kept as longs so ids stay "250", not "250.0". */
    fun whole(value: Any?): Any? = when (value) {
        is Double -> if (value % 1.0 == 0.0) value.toLong() else value
        is Map<*, *> -> value.mapValues { whole(it.value) }
        is List<*> -> value.map(::whole)
        else -> value
    }
}
