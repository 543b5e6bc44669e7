// Stand-in for the backend's progression: me/progression, me/goals, me/activities,
// me/stats and me/achievements, all computed from the route completions stored in Completions
// (filled by the completion endpoint) and the routes of Routes.
package com.lanmevel.stubs

import java.time.LocalDate
import java.time.temporal.IsoFields
import java.util.concurrent.CopyOnWriteArrayList

/** The route completions the backend stores, one per user, route and client request id. */
object Completions {
    class Completion(
        val id: Int,
        val userId: String,
        val routeId: String,
        val date: String,
        val clientRequestId: String,
        val distanceMeters: Double?,
        val durationSeconds: Int?,
        val acceptedPoints: Int?,
        val coveragePercent: Int?,
    )

    val items = CopyOnWriteArrayList<Completion>()

    fun of(userId: String): List<Completion> = items.filter { it.userId == userId }
}

object Progression {
    private const val API = Routes.API
    val XP_RULES = mapOf("completion" to 50, "per_km" to 5, "verified_coverage" to 20)
    /** The goals every member gets: "period:metric" -> target. */
    private val GOALS = mapOf("week:distance_km" to 15.0, "month:activities" to 6.0)

    private class Activity(val c: Completions.Completion, val route: Map<String, Any?>?) {
        val date: LocalDate = runCatching { LocalDate.parse(c.date.take(10)) }.getOrDefault(LocalDate.now())
        val distance = c.distanceMeters ?: ((route?.get("distance_km") as? Number)?.toDouble() ?: 0.0) * 1000
        val duration = (c.durationSeconds ?: 0).toLong()
        val elevation = ((route?.get("elevation_gain_m") as? Number)?.toDouble() ?: 0.0) * ((c.coveragePercent ?: 100) / 100.0)
        val xp = XP_RULES.getValue("completion") + (distance / 1000 * XP_RULES.getValue("per_km")).toInt() +
            if ((c.coveragePercent ?: 0) >= 80) XP_RULES.getValue("verified_coverage") else 0

        fun json() = mapOf(
            "activity_id" to "completion-${c.id}",
            "activity_type" to (route?.get("activities") as? List<*>)?.firstOrNull(),
            "started_at" to c.date, "duration_seconds" to duration, "distance_m" to distance, "elevation_gain_m" to elevation,
            "route_id" to c.routeId.toLongOrNull(), "route_title" to route?.get("title"), "source" to "completion",
            "xp_eligible" to ((c.coveragePercent ?: 0) >= 80),
        )
    }

    private fun activities(userId: String) =
        Completions.of(userId).map { Activity(it, Routes.byId(it.routeId)) }.sortedByDescending { it.c.date }

    private fun aggregate(list: List<Activity>): Map<String, Any?> {
        val distance = list.sumOf { it.distance }
        val duration = list.sumOf { it.duration }
        return mapOf(
            "distance_m" to distance, "duration_seconds" to duration, "activities_count" to list.size,
            "elevation_gain_m" to list.sumOf { it.elevation }, "different_routes_count" to list.map { it.c.routeId }.distinct().size,
            "active_days_count" to list.map { it.date }.distinct().size,
            "average_speed_kmh" to if (duration > 0) distance / 1000 / (duration / 3600.0) else null,
        )
    }

    private fun since(list: List<Activity>, start: LocalDate) = list.filter { !it.date.isBefore(start) }

    private fun periodStart(period: String, today: LocalDate): LocalDate = when (period) {
        "week" -> today.with(java.time.DayOfWeek.MONDAY)
        "month" -> today.withDayOfMonth(1)
        "year" -> today.withDayOfYear(1)
        else -> LocalDate.MIN
    }

    private fun metric(list: List<Activity>, metric: String): Double = when (metric) {
        "distance_km" -> list.sumOf { it.distance } / 1000
        "elevation_m" -> list.sumOf { it.elevation }
        "duration_min" -> list.sumOf { it.duration } / 60.0
        else -> list.size.toDouble()
    }

    fun goals(userId: String): List<Map<String, Any?>> {
        val list = activities(userId)
        return GOALS.map { (key, target) ->
            val (period, metric) = key.split(':')
            val current = metric(since(list, periodStart(period, LocalDate.now())), metric)
            mapOf(
                "id" to key.replace(':', '-'), "period" to period, "metric" to metric, "target" to target, "current" to current,
                "remaining" to maxOf(0.0, target - current), "progress" to minOf(1.0, current / target), "achieved" to (current >= target),
            )
        }
    }

    /** Badges with their progress; earned once the threshold is reached. */
    fun badges(userId: String): List<Map<String, Any?>> {
        val list = activities(userId)
        return listOf(
            Triple("first_route", "Premier parcours", list.size.toDouble() to 1.0),
            Triple("explorer_5", "Explorateur", list.map { it.c.routeId }.distinct().size.toDouble() to 5.0),
            Triple("distance_50", "50 km parcourus", list.sumOf { it.distance } / 1000 to 50.0),
            Triple("elevation_500", "500 m de denivele", list.sumOf { it.elevation } to 500.0),
        ).map { (key, label, progress) ->
            val (value, threshold) = progress
            mapOf(
                "key" to key, "label" to label, "category" to "progression", "rarity" to "common", "earned" to (value >= threshold),
                "progress" to mapOf("value" to value, "threshold" to threshold, "ratio" to minOf(1.0, value / threshold)),
            )
        }
    }

    private fun level(xp: Int): Map<String, Any?> {
        var level = 1
        while (125 * (level + 1) * level <= xp) level++
        val floor = 125 * level * (level - 1)
        val next = 125 * (level + 1) * level
        return mapOf(
            "level" to level, "label" to "Niveau $level", "xp_current" to xp, "xp_level_floor" to floor,
            "xp_next_level" to next, "progress" to (xp - floor).toDouble() / (next - floor),
        )
    }

    /** Consecutive ISO weeks with an activity, ending this week (or last week if this one is still empty). */
    private fun activeWeeks(list: List<Activity>): Int {
        val weeks = list.map { it.date.get(IsoFields.WEEK_BASED_YEAR) * 100 + it.date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) }.toSet()
        var day = LocalDate.now()
        fun key(d: LocalDate) = d.get(IsoFields.WEEK_BASED_YEAR) * 100 + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
        if (key(day) !in weeks) day = day.minusWeeks(1)
        var count = 0
        while (key(day) in weeks) { count++; day = day.minusWeeks(1) }
        return count
    }

    private fun withUser(call: Call, block: (String) -> Any?): Reply =
        call.userId?.takeIf { Auth.users.containsKey(it.toLongOrNull()) }?.let { json(block(it)) }
            ?: error(401, "rest_not_logged_in", "Connexion requise.")

    fun register() {
        StubServer.route("GET", "$API/me/progression") { call ->
            withUser(call) { user ->
                val list = activities(user)
                mapOf(
                    "xp" to list.sumOf { it.xp }, "level" to level(list.sumOf { it.xp }), "totals" to aggregate(list),
                    "streaks" to mapOf("active_weeks_current" to activeWeeks(list), "weekly_healthy_focus" to true, "daily_pressure" to false),
                    "xp_rules" to XP_RULES, "safety" to mapOf("live_sharing_recommended" to true),
                )
            }
        }
        StubServer.route("GET", "$API/me/goals") { call -> withUser(call) { mapOf("items" to goals(it)) } }
        StubServer.route("GET", "$API/me/activities") { call ->
            withUser(call) { mapOf("source" to "server", "items" to activities(it).map { a -> a.json() }) }
        }
        StubServer.route("GET", "$API/me/stats") { call ->
            withUser(call) { user ->
                val list = activities(user)
                val today = LocalDate.now()
                mapOf(
                    "source" to "server", "generated_at" to java.time.Instant.now().toString(),
                    "periods" to mapOf(
                        "today" to aggregate(since(list, today)), "week" to aggregate(since(list, periodStart("week", today))),
                        "month" to aggregate(since(list, periodStart("month", today))),
                        "year" to aggregate(since(list, periodStart("year", today))), "all" to aggregate(list),
                    ),
                    "calendar" to list.groupBy { it.date }.toSortedMap().map { (day, items) ->
                        mapOf("date" to day.toString(), "activities_count" to items.size, "distance_m" to items.sumOf { it.distance })
                    },
                    "monthly_chart" to list.groupBy { it.date.toString().take(7) }.toSortedMap().map { (month, items) ->
                        aggregate(items).filterKeys { it in CHART_KEYS } + ("month" to month)
                    },
                    "records" to mapOf(
                        "longest_activity" to list.maxByOrNull { it.distance }?.json(),
                        "longest_duration" to list.maxByOrNull { it.duration }?.json(),
                        "highest_elevation_gain" to list.maxByOrNull { it.elevation }?.json(),
                    ),
                )
            }
        }
        StubServer.route("GET", "$API/me/achievements") { call ->
            withUser(call) { user ->
                val list = activities(user)
                val week = since(list, periodStart("week", LocalDate.now()))
                val month = since(list, periodStart("month", LocalDate.now()))
                mapOf(
                    "badges" to badges(user),
                    "victories" to listOf(
                        victory("routes_10", "10 parcours termines", list.size.toDouble(), 10.0),
                        victory("level_3", "Niveau 3 atteint", list.sumOf { it.xp }.toDouble(), 750.0),
                    ),
                    "challenges" to listOf(
                        challenge("week_3_outings", "3 sorties cette semaine", "week", week.size.toDouble(), 3.0),
                        challenge("month_50_km", "50 km ce mois-ci", "month", metric(month, "distance_km"), 50.0),
                    ),
                )
            }
        }
    }

    private val CHART_KEYS = setOf("distance_m", "duration_seconds", "activities_count", "elevation_gain_m")

    private fun victory(key: String, label: String, current: Double, target: Double) = mapOf(
        "key" to key, "label" to label, "category" to "progression", "current" to current, "target" to target,
        "earned" to (current >= target), "ratio" to minOf(1.0, current / target),
    )

    private fun challenge(key: String, label: String, period: String, current: Double, target: Double) = mapOf(
        "key" to key, "label" to label, "period" to period, "category" to "activity", "current" to current, "target" to target,
        "progress" to minOf(1.0, current / target), "achieved" to (current >= target),
    )
}
