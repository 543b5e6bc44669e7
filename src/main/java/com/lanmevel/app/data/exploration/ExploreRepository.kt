/*
 * Fetches exploration items around a position from the remote API and turns every outcome into an
 * ExploreLoadResult. A successful response is written as JSON to private shared preferences
 * together with the time it was saved. When a later call fails, that copy is served and marked
 * offline if it is at most five minutes old. If no usable copy exists, the caller gets an empty
 * list and a message chosen from the error.
 */
package com.lanmevel.app.data.exploration

import android.content.Context

import com.lanmevel.app.data.remote.ExploreResponseDto
import com.lanmevel.app.data.remote.NetworkClient
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

import retrofit2.HttpException

/**
 * Couche de lecture pour l'exploration : tente le réseau, persiste la dernière
 * zone en cache local, et retombe sur ce cache si le réseau est indisponible.
 */
object ExploreRepository {
    private const val REQUEST_TIMEOUT_MS = 10_000L
    private const val PREFS_NAME = "exploration-cache"
    private const val KEY_LAST_ZONE = "last-zone"
    private const val KEY_LAST_ZONE_SAVED_AT = "last-zone-saved-at"
    /**
     * Five minutes: a copy saved 4 minutes ago (240000 ms) is still used, while one saved 6
     * minutes ago (360000 ms) is not.
     */
    private const val CACHE_TTL_MS = 5 * 60_000L

    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    /**
     * One adapter both writes and reads the cached JSON, so stored and restored payloads share one
     * format.
     */
    private val adapter = moshi.adapter(ExploreResponseDto::class.java)

    suspend fun explore(
        context: Context,
        latitude: Double?,
        longitude: Double?,
        radiusKm: Int,
        activity: String?,
        filter: String?,
    ): ExploreLoadResult {
        // runCatching turns network, HTTP and time-out failures into a Result. It also catches
        // cancellation, which the next line rethrows.
        val live = runCatching {
            withTimeout(REQUEST_TIMEOUT_MS) {
                NetworkClient.exploreApi.explore(
                    latitude,
                    longitude,
                    radiusKm,
                    activity,
                    filter,
                    28,
                )
            }
        }

        // A cancelled caller, the time-out aside, is not answered from the cache.
        (live.exceptionOrNull() as? CancellationException)?.takeIf { it !is TimeoutCancellationException }?.let { throw it }
        // On success the cache is overwritten before returning. On failure the cache is checked
        // first, and an error message is built only when no usable copy exists.
        return live.fold(
            onSuccess = { payload ->
                save(context, payload)
                ExploreLoadResult(payload, offline = false, message = null)
            },
            onFailure = { error ->
                val cached = cached(context)
                if (cached != null) {
                    ExploreLoadResult(
                        payload = cached,
                        offline = true,
                        message = "Donnees precedentes affichees.",
                    )
                } else {
                    // An empty item list keeps the payload non-null for callers, with offline set
                    // and the reason taken from messageFor.
                    ExploreLoadResult(
                        payload = ExploreResponseDto(items = emptyList()),
                        offline = true,
                        message = messageFor(error),
                    )
                }
            },
        )
    }

    private fun save(context: Context, payload: ExploreResponseDto) {
        // Payload and timestamp are put in one edit so they are stored together; apply writes them
        // to disk in the background.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_ZONE, adapter.toJson(payload))
            .putLong(KEY_LAST_ZONE_SAVED_AT, System.currentTimeMillis())
            .apply()
    }

    private fun cached(context: Context): ExploreResponseDto? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing timestamp reads as 0, which exceeds the TTL, so nothing is served before the
        // first save.
        val savedAt = prefs.getLong(KEY_LAST_ZONE_SAVED_AT, 0L)
        if (System.currentTimeMillis() - savedAt > CACHE_TTL_MS) return null
        val raw = prefs.getString(KEY_LAST_ZONE, null) ?: return null
        // Unreadable or mismatched JSON yields null instead of throwing, which leads to the empty
        // result.
        return runCatching { adapter.fromJson(raw) }.getOrNull()
    }

    /**
     * Only HTTP 522 gets its own wording; time-outs and every other error share the generic
     * message.
     */
    private fun messageFor(error: Throwable?): String = when (error) {
        is TimeoutCancellationException -> "Impossible de charger pour le moment."
        is HttpException -> when (error.code()) {
            522 -> "Le serveur Chemin Libre est temporairement indisponible."
            else -> "Impossible de charger pour le moment."
        }
        else -> "Impossible de charger pour le moment."
    }
}
