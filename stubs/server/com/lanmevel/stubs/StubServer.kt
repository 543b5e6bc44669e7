// Stand-in for the outside servers the app calls: its backend (wp-json/mobile-app/v1), and, as the
// issues add them, routing, place search, map tiles and the update manifest. One small HTTP server
// on loopback, started by the launcher (start/) and by the tests. Each module registers its
// endpoints in modules below and points the app's setting (a system property) at this server.
package com.lanmevel.stubs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object Json {
    private val adapter = Moshi.Builder().build().adapter(Any::class.java).serializeNulls()
    fun parse(text: String): Any? = if (text.isBlank()) null else adapter.fromJson(text)
    fun write(value: Any?): String = adapter.toJson(value)
}

class Part(val name: String, val filename: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes)
}

class Call(private val exchange: HttpExchange, val params: Map<String, String>) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.path
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.isNotEmpty() }
        .associate { pair ->
            val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
            key to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }
    val body: ByteArray by lazy { exchange.requestBody.readBytes() }

    @Suppress("UNCHECKED_CAST")
    val json: Map<String, Any?> by lazy { Json.parse(String(body)) as? Map<String, Any?> ?: emptyMap() }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The signed-in user's id, from the Bearer token that the auth module handed out. */
    val userId: String? get() = header("Authorization")?.removePrefix("Bearer ")?.trim()?.let { StubServer.tokens[it] }

    /** multipart/form-data parts by name. */
    val parts: Map<String, Part> by lazy {
        val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.trim('"').orEmpty()
        if (boundary.isEmpty()) return@lazy emptyMap()
        val raw = String(body, Charsets.ISO_8859_1)
        raw.split("--$boundary").mapNotNull { chunk ->
            val head = chunk.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            val content = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            name to Part(name, filename, content.toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }
}

class Reply(val status: Int, val body: ByteArray, val type: String)

fun json(value: Any?, status: Int = 200) = Reply(status, Json.write(value).toByteArray(), "application/json; charset=utf-8")

fun error(status: Int, code: String, message: String) = json(mapOf("code" to code, "message" to message), status)

object StubServer {
    private class Route(val method: String, val regex: Regex, val names: List<String>, val handler: (Call) -> Reply)

    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null
    private var port = 0

    /** Access token -> user id; the auth module fills it. */
    val tokens = ConcurrentHashMap<String, String>()

    /** stubs/server/data: the data files of the stand-ins. */
    val dataDir: File = listOf(File("stubs/server/data"), File("../stubs/server/data")).firstOrNull { it.isDirectory }
        ?: File("stubs/server/data")

    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** pattern: a path with {name} segments, e.g. "/wp-json/mobile-app/v1/routes/{id}". */
    fun route(method: String, pattern: String, handler: (Call) -> Reply) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex(Regex.escape(pattern).replace(Regex("\\{\\w+}"), "\\\\E([^/]+)\\\\Q"))
        routes += Route(method, regex, names, handler)
    }

    /** Starts the server (again on the same port after stop()) and points the app's settings at it. */
    @Synchronized
    fun start(): StubServer {
        if (server != null) return this
        if (routes.isEmpty()) modules.forEach { it() }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        port = http.address.port
        settings.forEach { (key, path) -> System.setProperty(key, baseUrl + path) }
        return this
    }

    /** Stops answering (the app sees its servers as unreachable) until start() is called again. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** System property -> path on this server: the settings through which the app reaches it. */
    val settings = linkedMapOf(
        "lanmevel.backend.url" to "/wp-json/mobile-app/v1/",
        "lanmevel.tiles.url" to "/tiles/",
        "lanmevel.updates.url" to Updates.PATH,
        "lanmevel.brouter.url" to "/brouter", "lanmevel.osrm.url" to "/osrm/", "lanmevel.nominatim.url" to "/nominatim/search",
    )

    /** The modules of the stand-ins; each registers its routes. */
    private val modules: List<() -> Unit> = listOf(
        Tiles::register,
        Auth::register,
        Routes::register,
        Progression::register,
        Updates::register,
        Routing::register,
        Events::register,
        Missions::register,
        Explore::register,
        Community::register,
        Tracking::register, Proposals::register,
    )

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path
            val match = routes.firstNotNullOfOrNull { route ->
                if (route.method != exchange.requestMethod) return@firstNotNullOfOrNull null
                val m = route.regex.matchEntire(path) ?: return@firstNotNullOfOrNull null
                route to route.names.zip(m.groupValues.drop(1)).toMap()
            }
            match?.let { (route, params) -> route.handler(Call(exchange, params)) }
                ?: error(404, "not_found", "No route for ${exchange.requestMethod} $path")
        } catch (e: Exception) {
            error(500, "server_error", e.toString())
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        // No kept-alive connections: after stop() a client must find the server gone, not wait on an
        // open socket nobody serves.
        exchange.responseHeaders.add("Connection", "close")
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }
}
