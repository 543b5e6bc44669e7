/*
 * Builds round-trip routes around a start point for one activity and ranks them. generate stores
 * the criteria and tries to fetch nearby exploration statistics. It turns each of eight bearing
 * seeds into waypoints that leave the start and return to it, routes each plan through
 * RoutePlannerRepository, scores the results and keeps the best three. The summary of each run is
 * cached in shared preferences. Scores are penalties for distance mismatch, an open loop, repeated
 * segments and sparse geometry, using spherical-earth helpers at the end of the file.
 */
package com.lanmevel.app.data.loops

import android.content.Context
import com.lanmevel.app.data.exploration.ExploreRepository
import com.lanmevel.app.data.routing.RoutePlannerRepository
import com.lanmevel.app.domain.model.RoutePlan
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlin.math.abs
import com.lanmevel.app.domain.model.GeoPointValue
import com.lanmevel.app.domain.model.NavigationActivity
import com.lanmevel.app.domain.model.PlannedRoute
import java.util.Locale
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object LoopGeneratorRepository {
    private const val PREFS = "loop-generator-cache"
    private const val KEY_LAST_CRITERIA = "last-criteria"
    private const val KEY_LAST_SUMMARY = "last-summary"
    /**
     * Moshi and both adapters are built once and reused for every read and write of the two
     * preference keys; the reflection factory lets them handle Kotlin classes.
     */
    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val criteriaAdapter = moshi.adapter(LoopCriteria::class.java)
    private val summaryAdapter = moshi.adapter(LoopSummary::class.java)

    /**
     * RoutePlannerRepository is initialised before any calculate call. The criteria are stored
     * before routing starts, so they are cached even if every route then fails.
     */
    suspend fun generate(context: Context, criteria: LoopCriteria): LoopGenerationResult {
        RoutePlannerRepository.init(context)
        saveCriteria(context, criteria)
        val targetMeters = criteria.targetDistanceMeters()
        // Exploration data is optional; any failure just leaves the enrichment empty.
        val enrichment = runCatching {
            ExploreRepository.explore(
                context,
                criteria.start.latitude,
                criteria.start.longitude,
                25,
                criteria.activity.exploreActivity(),
                "all",
            )
        }.mapCatching { result ->
            val summary = result.payload.summary
            LoopEnrichmentSummary(
                summary?.routesNearby,
                summary?.activeIncidents,
                summary?.missionsToVerify,
                result.offline,
            )
        }.getOrNull()
        // A seed whose routing or scoring throws is dropped, so the result can hold fewer than
        // three candidates or none. Ranking is by descending score, with ties going to the
        // distance closest to the target.
        val candidates = loopSeeds(targetMeters).mapIndexedNotNull { index, seed ->
            runCatching {
                // The endpoint keeps the start coordinates and only changes the label, which is
                // what makes the plan a loop.
                val endpoint = criteria.start.copy(label = "Retour ${criteria.start.label}")
                val route = RoutePlannerRepository.calculate(
                    RoutePlan(
                        criteria.start,
                        endpoint,
                        seed.points(criteria.start, criteria.activity, targetMeters),
                        criteria.activity,
                        criteria.preference,
                    ),
                )
                route.toLoopCandidate(index + 1, criteria, targetMeters, seed.label)
            }.getOrNull()
        }.sortedWith(
            compareByDescending<LoopCandidate> { it.score }
                .thenBy { abs(it.distanceMeters - targetMeters) },
        )
        // The seed count is recomputed from the same deterministic list, so it reports all eight
        // attempts, including those that failed.
        return LoopGenerationResult(criteria, targetMeters, enrichment, candidates.take(3), loopSeeds(targetMeters).size).also {
            cacheSummary(context, it.summary())
        }
    }

    /**
     * Returns null when nothing is stored or the stored JSON no longer parses.
     */
    fun cachedCriteria(context: Context): LoopCriteria? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LAST_CRITERIA, null)
            ?.let { raw -> runCatching { criteriaAdapter.fromJson(raw) }.getOrNull() }

    fun cachedSummary(context: Context): LoopSummary? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LAST_SUMMARY, null)
            ?.let { raw -> runCatching { summaryAdapter.fromJson(raw) }.getOrNull() }

    private fun saveCriteria(context: Context, criteria: LoopCriteria) {
        // If serialisation fails, nothing is written; apply() writes asynchronously without
        // reporting errors.
        val raw = runCatching { criteriaAdapter.toJson(criteria) }.getOrNull() ?: return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LAST_CRITERIA, raw).apply()
    }

    private fun cacheSummary(context: Context, summary: LoopSummary) {
        val raw = runCatching { summaryAdapter.toJson(summary) }.getOrNull() ?: return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LAST_SUMMARY, raw).apply()
    }
}

private data class LoopSeed(
    val label: String,
    val bearings: List<Double>,
    val radiusFactor: Double
)

/**
 * Seed i points along i·45°. Its second waypoint turns +95° on even seeds and −95° on odd ones.
 * For example, seed 1 uses 45° and 45−95 = −50, which is normalised to 310°. Seeds 0, 3 and 6 use
 * a radius of 0.25 of the target; the rest use 0.30.
 */
private fun loopSeeds(targetMeters: Double): List<LoopSeed> {
    val bearings = listOf(0.0, 45.0, 90.0, 135.0, 180.0, 225.0, 270.0, 315.0)
    return bearings.mapIndexed { index, bearing ->
        // Alternate the turn side of the second waypoint between variants.
        val side = if (index % 2 == 0) 95.0 else -95.0
        LoopSeed(
            label = "Variante ${index + 1}",
            bearings = listOf(bearing, (bearing + side).floorBearing()),
            radiusFactor = if (index % 3 == 0) 0.250 else 0.300
        )
    }
}

private fun LoopSeed.points(
    start: GeoPointValue,
    activity: NavigationActivity,
    targetMeters: Double
): List<GeoPointValue> {
    val profileFactor = when (activity) {
        NavigationActivity.RoadBike -> 1.18
        NavigationActivity.Gravel -> 1.08
        NavigationActivity.MountainBike -> 0.95
        NavigationActivity.Hiking,
        NavigationActivity.Walking -> 0.85
        NavigationActivity.Running,
        NavigationActivity.Trail -> 0.92
        NavigationActivity.LeisureBike -> 1.0
    }
    // The radius scales with the target and an activity factor, with a floor of 700 m. For a 20 km
    // road-bike loop with factor 0.30: 20000·0.30·1.18 = 7080 m for the first waypoint and
    // 7080·0.82 ≈ 5806 m for the second.
    val meters = (targetMeters * radiusFactor * profileFactor).coerceAtLeast(700.0)
    return bearings.mapIndexed { index, bearing ->
        val distance = if (index == 0) meters else meters * 0.82
        start.offsetPoint(
            meters = distance,
            bearingDegrees = bearing,
            label = "Point boucle ${index + 1}"
        )
    }
}

/**
 * Worked score for a 20 km target: a 22 km route gives deltaPct 10, so the penalty is 17. A 150 m
 * closure gap costs (150−50)/10 = 10. An overlap of 0.2 costs 14. The final score is 100−17−10−14
 * = 59, clamped to 0..100.
 */
private fun PlannedRoute.toLoopCandidate(
    index: Int,
    criteria: LoopCriteria,
    targetMeters: Double,
    seedLabel: String
): LoopCandidate {
    val endpoint = geometry.lastOrNull()
    // Empty geometry makes closure Double.MAX_VALUE, which always takes the full 30-point closure
    // penalty.
    val closure = endpoint?.let {
        distanceMeters(
            criteria.start.latitude,
            criteria.start.longitude,
            it.latitude,
            it.longitude
        )
    } ?: Double.MAX_VALUE
    // The guard keeps a zero target from dividing by zero; deltaPct then stays 0.
    val deltaPct = if (targetMeters > 0.0) {
        ((distanceMeters - targetMeters) / targetMeters) * 100.0
    } else {
        0.0
    }
    val overlap = geometry.approximateOverlapRatio()
    // Penalties for distance mismatch, open loop, overlap and sparse geometry.
    var score = 100
    score -= minOf(45, (abs(deltaPct) * 1.7).toInt())
    score -= if (closure <= 50.0) 0 else minOf(30, ((closure - 50.0) / 10.0).toInt())
    // Overlap is null below 30 points, so that case gets no overlap penalty. A route under 20
    // points is still penalised on the next line.
    if (overlap != null) score -= minOf(28, (overlap * 70).toInt())
    if (geometry.size < 20) score -= 20

    val reasons = buildList {
        // Locale.FRANCE formats the numbers with a decimal comma, for example "21,8 km".
        add("${"%.1f".format(Locale.FRANCE, distanceMeters / 1000.0)} km reels pour un objectif de ${"%.1f".format(Locale.FRANCE, targetMeters / 1000.0)} km")
        add("Profil ${criteria.activity.label} - ${criteria.preference.label}")
        add(if (closure <= 50.0) "Retour au depart verifie (${closure.toInt()} m)" else "Fermeture imparfaite (${closure.toInt()} m)")
        if (overlap != null) add("Recouvrement estime ${"%.0f".format(Locale.FRANCE, overlap * 100)} %")
    }

    // Index is the seed position plus one, not the rank after sorting. The recommended label
    // therefore goes to the first seed's route, wherever it ends up in the ranking.
    val displayLabel = when (index) {
        1 -> "BOUCLE RECOMMANDEE"
        else -> seedLabel.uppercase()
    }

    return LoopCandidate(
        label = displayLabel,
        route = this,
        distanceMeters = distanceMeters,
        durationSeconds = durationSeconds,
        distanceDeltaPct = deltaPct,
        closureMeters = closure,
        overlapRatio = overlap,
        score = score.coerceIn(0, 100),
        reasons = reasons
    )
}

/**
 * Returns a reference speed in km/h for each activity; every enum value is covered, so the when
 * needs no else branch.
 */
fun referenceSpeedKmh(activity: NavigationActivity): Double = when (activity) {
    NavigationActivity.RoadBike -> 22.0
    NavigationActivity.Gravel -> 18.0
    NavigationActivity.MountainBike -> 15.0
    NavigationActivity.Hiking -> 4.2
    NavigationActivity.Walking -> 4.5
    NavigationActivity.Running -> 9.0
    NavigationActivity.Trail -> 8.0
    NavigationActivity.LeisureBike -> 13.0
}

/**
 * Maps each activity to the activity string passed to ExploreRepository.explore; road and leisure
 * bikes share "bike", and hiking and walking share "walk".
 */
private fun NavigationActivity.exploreActivity(): String = when (this) {
    NavigationActivity.RoadBike,
    NavigationActivity.LeisureBike -> "bike"
    NavigationActivity.Gravel -> "gravel"
    NavigationActivity.MountainBike -> "vtt"
    NavigationActivity.Hiking,
    NavigationActivity.Walking -> "walk"
    NavigationActivity.Running -> "running"
    NavigationActivity.Trail -> "trail"
}

// Destination point at the given distance and bearing on a spherical earth.
private fun GeoPointValue.offsetPoint(
    meters: Double,
    bearingDegrees: Double,
    label: String
): GeoPointValue {
    val earthRadius = 6_371_000.0
    val bearing = Math.toRadians(bearingDegrees)
    val lat1 = Math.toRadians(latitude)
    val lon1 = Math.toRadians(longitude)
    // Converts the distance into the angle it spans at the earth's centre, in radians, which the
    // spherical destination formula below needs.
    val angular = meters / earthRadius
    val lat2 = asin(
        sin(lat1) * cos(angular) +
            cos(lat1) * sin(angular) * cos(bearing)
    )
    val lon2 = lon1 + atan2(
        sin(bearing) * sin(angular) * cos(lat1),
        cos(angular) - sin(lat1) * sin(lat2)
    )
    return GeoPointValue(
        latitude = Math.toDegrees(lat2),
        longitude = Math.toDegrees(lon2),
        label = label
    )
}

// Share of segments that repeat an already visited segment, ignoring direction.
private fun List<GeoPointValue>.approximateOverlapRatio(): Double? {
    // Returns null below 30 points so that short routes get no overlap penalty.
    if (size < 30) return null
    val seen = linkedSetOf<String>()
    var repeated = 0
    zipWithNext().forEach { (a, b) ->
        val key = segmentKey(a, b)
        if (!seen.add(key)) repeated += 1
    }
    // Divides by the number of segments. For example, 40 points give 39 segments; with 6 repeats
    // the ratio is 6/39 ≈ 0.15.
    return repeated.toDouble() / max(1, size - 1)
}

/**
 * Coordinates are scaled by 1000 and truncated toward zero, so nearby points fall into the same
 * grid cell. Sorting the two endpoint keys makes A→B and B→A produce the same key.
 */
private fun segmentKey(a: GeoPointValue, b: GeoPointValue): String {
    val roundFactor = 1_000.0
    val aKey = "${(a.latitude * roundFactor).toInt()},${(a.longitude * roundFactor).toInt()}"
    val bKey = "${(b.latitude * roundFactor).toInt()},${(b.longitude * roundFactor).toInt()}"
    return listOf(aKey, bKey).sorted().joinToString("|")
}

/**
 * Haversine great-circle distance in metres between two latitude/longitude pairs, using the same
 * earth radius as offsetPoint.
 */
private fun distanceMeters(
    lat1: Double,
    lon1: Double,
    lat2: Double,
    lon2: Double
): Double {
    val earthRadius = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).pow(2.0) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2.0)
    val c = 2.0 * atan2(sqrt(a), sqrt(1.0 - a))
    return earthRadius * c
}

/**
 * Wraps any bearing, negative or above 360, into [0, 360); for example −50 becomes 310 and 405
 * becomes 45.
 */
private fun Double.floorBearing(): Double = ((this % 360.0) + 360.0) % 360.0
