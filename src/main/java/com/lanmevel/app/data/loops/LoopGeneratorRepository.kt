package com.lanmevel.app.data.loops

import android.content.Context
import com.lanmevel.app.data.exploration.ExploreRepository
import com.lanmevel.app.data.routing.RoutePlannerRepository
import com.lanmevel.app.domain.model.RoutePlan
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlin.math.abs

object LoopGeneratorRepository {
    private const val PREFS = "loop-generator-cache"
    private const val KEY_LAST_CRITERIA = "last-criteria"
    private const val KEY_LAST_SUMMARY = "last-summary"
    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val criteriaAdapter = moshi.adapter(LoopCriteria::class.java)
    private val summaryAdapter = moshi.adapter(LoopSummary::class.java)

    suspend fun generate(context: Context, criteria: LoopCriteria): LoopGenerationResult {
        RoutePlannerRepository.init(context)
        // Criteria are stored before any routing, so the cached criteria reflect the last request
        // even when no loop is produced.
        saveCriteria(context, criteria)
        val targetMeters = criteria.targetDistanceMeters()
        // Exploration data is optional; any failure just leaves the enrichment empty.
        val enrichment = runCatching {
            ExploreRepository.explore(
                context,
                criteria.start.latitude,
                criteria.start.longitude,
                25,
                exploreActivity(criteria.activity),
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
        // A seed whose routing throws is dropped on its own, so candidate numbers follow seed
        // order and can have gaps.
        val candidates = loopSeeds(targetMeters).mapIndexedNotNull { index, seed ->
            runCatching {
                // The endpoint is the start position under another label, which closes the loop.
                val endpoint = criteria.start.copy(label = "Retour ${criteria.start.label}")
                val route = RoutePlannerRepository.calculate(
                    RoutePlan(
                        criteria.start,
                        endpoint,
                        points(seed, criteria.start, criteria.activity, targetMeters),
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
        // The last argument counts every seed tried, not the candidates that routed successfully;
        // at most three candidates are returned.
        return LoopGenerationResult(criteria, targetMeters, enrichment, candidates.take(3), loopSeeds(targetMeters).size).also {
            cacheSummary(context, it.summary())
        }
    }

    /**
     * Missing or unparsable JSON yields null instead of throwing.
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
        // If serialization fails, nothing is written and the previous value stays.
        val raw = runCatching { criteriaAdapter.toJson(criteria) }.getOrNull() ?: return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LAST_CRITERIA, raw).apply()
    }

    private fun cacheSummary(context: Context, summary: LoopSummary) {
        val raw = runCatching { summaryAdapter.toJson(summary) }.getOrNull() ?: return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LAST_SUMMARY, raw).apply()
    }
}
