/*
 * Fetches up to three surprise suggestions for a set of criteria from the network API, and keeps
 * the last criteria and the last successful response as JSON in one private shared-preferences
 * file. surprise saves the criteria first, then calls the API. A successful payload is cached; on
 * failure it falls back to the cached response, or else to a null payload with a message.
 * cachedCriteria reads the saved criteria back. Stored JSON that cannot be read yields null rather
 * than an exception.
 */
package com.lanmevel.app.data.surprise

import android.content.Context
import com.lanmevel.app.data.remote.NetworkClient
import com.lanmevel.app.data.remote.SurpriseResponseDto
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlin.coroutines.cancellation.CancellationException

object SurpriseRepository {
    private const val PREFS = "surprise-cache"
    private const val KEY_LAST_CRITERIA = "last-criteria"
    private const val KEY_LAST_RESPONSE = "last-response"

    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    private val responseAdapter = moshi.adapter(SurpriseResponseDto::class.java)
    private val criteriaAdapter = moshi.adapter(SurpriseCriteria::class.java)

    /**
     * Criteria are stored before the request, so they survive even when the call fails or is
     * cancelled.
     */
    suspend fun surprise(context: Context, criteria: SurpriseCriteria): SurpriseResult {
        saveCriteria(context, criteria)
        // runCatching captures every throwable from the suspend call, including
        // CancellationException, which is why the step below must rethrow it.
        val network = runCatching {
            NetworkClient.surpriseApi.surprise(
                latitude = criteria.latitude,
                longitude = criteria.longitude,
                radiusKm = criteria.radiusKm,
                activity = criteria.activity,
                durationMin = criteria.durationMin,
                distanceKm = criteria.distanceKm,
                level = criteria.level,
                terrain = criteria.terrain,
                intent = criteria.intent,
                limit = 3,
            )
        }

        // A cancelled caller is not answered from the cache.
        (network.exceptionOrNull() as? CancellationException)?.let { throw it }
        return if (network.isSuccess) {
            val payload = network.getOrThrow()
            cacheResponse(context, payload)
            SurpriseResult(payload = payload, message = null, fromCache = false)
        } else {
            // On network failure, fall back to the last cached response if there is one
            val cached = cachedResponse(context)
            if (cached != null) {
                SurpriseResult(
                    payload = cached,
                    message = "DERNIERE PROPOSITION DISPONIBLE - hors connexion.",
                    fromCache = true,
                )
            } else {
                // Reached when the request failed and no cached response could be read. The caller
                // gets a null payload, a message and fromCache false.
                SurpriseResult(
                    payload = null,
                    message = "Impossible de calculer une nouvelle suggestion.",
                    fromCache = false,
                )
            }
        }
    }

    fun cachedCriteria(context: Context): SurpriseCriteria? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LAST_CRITERIA, null) ?: return null
        // A corrupt or incompatible stored string is swallowed and treated the same as having no
        // saved criteria.
        return runCatching { criteriaAdapter.fromJson(raw) }.getOrNull()
    }

    private fun cacheResponse(context: Context, payload: SurpriseResponseDto) {
        // If serialization fails, nothing is written and the previously cached response stays in
        // place.
        val raw = runCatching { responseAdapter.toJson(payload) }.getOrNull() ?: return
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // later cachedResponse read sees this value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_RESPONSE, raw)
            .apply()
    }

    private fun cachedResponse(context: Context): SurpriseResponseDto? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LAST_RESPONSE, null) ?: return null
        return runCatching { responseAdapter.fromJson(raw) }.getOrNull()
    }

    private fun saveCriteria(context: Context, criteria: SurpriseCriteria) {
        val raw = runCatching { criteriaAdapter.toJson(criteria) }.getOrNull() ?: return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_CRITERIA, raw)
            .apply()
    }
}
