// Stand-in for the backend's accounts: auth/register, auth/login, auth/refresh, auth/logout, GET me,
// DELETE me and me/entitlements, with accounts and tokens kept in memory. Sign-in and billing are
// not rebuilt: every account is on the Free plan (only a test may switch a User's plan).
package com.lanmevel.stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object Auth {
    const val ACCESS_TTL_S = 3600L
    const val REFRESH_TTL_S = 30L * 24 * 3600
    /** The word DELETE me?confirmation= must carry. */
    const val DELETE_CONFIRMATION = "SUPPRIMER"

    class User(val id: Long, val username: String, val email: String, val password: String) {
        var plan = "free"
    }

    val users = ConcurrentHashMap<Long, User>()
    private val refreshTokens = ConcurrentHashMap<String, Pair<Long, Long>>() // token -> (user id, expiry ms)
    private val nextId = AtomicLong(100)
    private const val API = Routes.API

    fun user(call: Call): User? = call.userId?.toLongOrNull()?.let { users[it] }

    fun entitlements(user: User): Map<String, Any?> {
        val plus = user.plan == "plus"
        return mapOf(
            "plan" to user.plan,
            "features" to mapOf(
                "multi_waypoint_routes" to plus, "advanced_offline_maps" to plus,
                "advanced_route_saving" to plus, "advanced_planning" to plus,
            ),
            "expires_at" to null, "plus_source" to null, "max_waypoints" to if (plus) 8 else 0,
        )
    }

    fun userJson(user: User): Map<String, Any?> = mapOf(
        "id" to user.id, "display_name" to user.username, "username" to user.username, "avatar" to null,
        "plan" to user.plan, "entitlements" to entitlements(user),
        "stats" to mapOf("favorites_count" to null, "completed_routes_count" to Completions.of(user.id.toString()).size),
        "badges" to Progression.badges(user.id.toString()).filter { it["earned"] == true }.map { it["key"] },
    )

    /**
     * Access tokens go into StubServer.tokens with no expiry, so expires_in is only reported; each
     * call also mints a fresh refresh token valid for REFRESH_TTL_S seconds.
     */
    private fun issue(user: User): Reply {
        val access = "at_" + UUID.randomUUID()
        val refresh = "rt_" + UUID.randomUUID()
        StubServer.tokens[access] = user.id.toString()
        refreshTokens[refresh] = user.id to System.currentTimeMillis() + REFRESH_TTL_S * 1000
        return json(
            mapOf(
                "access_token" to access, "expires_in" to ACCESS_TTL_S, "refresh_token" to refresh,
                "refresh_expires_in" to REFRESH_TTL_S, "user" to userJson(user),
            )
        )
    }

    private fun unauthorized() = error(401, "rest_not_logged_in", "Connexion requise.")

    private fun forget(userId: Long) {
        StubServer.tokens.entries.removeIf { it.value == userId.toString() }
        refreshTokens.entries.removeIf { it.value.first == userId }
    }

    fun register() {
        StubServer.route("POST", "$API/auth/register") { call ->
            val username = call.json["username"]?.toString()?.trim().orEmpty()
            val email = call.json["email"]?.toString()?.trim().orEmpty()
            val password = call.json["password"]?.toString().orEmpty()
            when {
                username.length < 3 || !email.contains('@') || password.length < 6 ->
                    error(400, "invalid_fields", "Pseudo, email ou mot de passe invalide.")
                users.values.any { it.username.equals(username, true) || it.email.equals(email, true) } ->
                    error(409, "account_exists", "Ce pseudo ou cet email existe deja.")
                else -> User(nextId.incrementAndGet(), username, email, password).also { users[it.id] = it }.let(::issue)
            }
        }
        StubServer.route("POST", "$API/auth/login") { call ->
            val identifier = call.json["identifier"]?.toString()?.trim().orEmpty()
            val password = call.json["password"]?.toString().orEmpty()
            users.values.firstOrNull {
                (it.username.equals(identifier, true) || it.email.equals(identifier, true)) && it.password == password
            }?.let(::issue) ?: error(401, "invalid_credentials", "Identifiants invalides.")
        }
        StubServer.route("POST", "$API/auth/refresh") { call ->
            val token = call.json["refresh_token"]?.toString().orEmpty()
            // The refresh token is removed before any check, so it works at most once, even when
            // its user is gone or it has expired.
            val (userId, expiry) = refreshTokens.remove(token) ?: return@route error(401, "invalid_refresh_token", "Session expiree.")
            val user = users[userId]
            if (user == null || expiry < System.currentTimeMillis()) error(401, "invalid_refresh_token", "Session expiree.") else issue(user)
        }
        // Logout needs no valid token: it drops whatever refresh and access tokens it is given and
        // always answers ok.
        StubServer.route("POST", "$API/auth/logout") { call ->
            call.json["refresh_token"]?.toString()?.let { refreshTokens.remove(it) }
            call.header("Authorization")?.removePrefix("Bearer ")?.trim()?.let { StubServer.tokens.remove(it) }
            json(mapOf("ok" to true, "message" to "Deconnecte."))
        }
        StubServer.route("GET", "$API/me") { call -> user(call)?.let { json(userJson(it)) } ?: unauthorized() }
        StubServer.route("DELETE", "$API/me") { call ->
            val user = user(call) ?: return@route unauthorized()
            if (!call.query["confirmation"].orEmpty().trim().equals(DELETE_CONFIRMATION, true)) {
                return@route error(400, "confirmation_required", "Tapez $DELETE_CONFIRMATION pour confirmer.")
            }
            // Only the account, its access and refresh tokens and its completions are removed
            // here.
            users.remove(user.id)
            forget(user.id)
            Completions.items.removeIf { it.userId == user.id.toString() }
            json(mapOf("ok" to true, "message" to "Compte supprime."))
        }
        StubServer.route("GET", "$API/me/entitlements") { call -> user(call)?.let { json(entitlements(it)) } ?: unauthorized() }
    }
}
