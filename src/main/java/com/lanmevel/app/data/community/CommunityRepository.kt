/*
 * Loads the community activity feed from the network and caches the last good response as JSON in
 * private shared preferences. feed calls the nearby endpoint when both coordinates are given and
 * the general feed otherwise, asking for 30 items either way. On success it saves the feed and
 * reports it as online. On failure it returns the cached copy marked offline, or an empty feed
 * with an error message when no readable cache exists.
 */
package com.lanmevel.app.data.community

import android.content.Context
import com.lanmevel.app.data.remote.CommunityFeedDto
import com.lanmevel.app.data.remote.NetworkClient
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlin.coroutines.cancellation.CancellationException

object CommunityRepository {
    private const val PREFS_NAME = "community-feed-cache"
    private const val KEY_FEED = "last_feed"
    private const val KEY_UPDATED_AT = "last_updated_at"
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val feedAdapter = moshi.adapter(CommunityFeedDto::class.java)

    suspend fun feed(context: Context, filter: String? = null, radiusKm: Int = 15, latitude: Double? = null, longitude: Double? = null): CommunityLoadResult {
        // "tout" means no category filter
        val cleanFilter = filter?.takeIf { it != "tout" }
        // runCatching traps every Throwable, coroutine cancellation included, which is why the
        // check below has to rethrow it.
        val result = runCatching {
            if (latitude != null && longitude != null) {
                NetworkClient.communityApi.nearby(latitude, longitude, radiusKm, 30, filter = cleanFilter)
            } else {
                NetworkClient.communityApi.feed(30, filter = cleanFilter)
            }
        }
        // A cancelled caller is not answered from the cache.
        (result.exceptionOrNull() as? CancellationException)?.let { throw it }
        return if (result.isSuccess) {
            val feed = result.getOrThrow()
            save(context, feed)
            CommunityLoadResult(feed, false, null)
        } else {
            // Both fallbacks set offline to true, and the cached feed is returned however old it
            // is.
            cached(context)?.let { CommunityLoadResult(it, true, "Hors ligne - derniere activite connue.") }
                ?: CommunityLoadResult(CommunityFeedDto(items = emptyList()), true, "Impossible de charger l activite.")
        }
    }

    private fun save(context: Context, feed: CommunityFeedDto) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_FEED, feedAdapter.toJson(feed))
            .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Returns null when nothing is stored or the JSON fails to parse, so a corrupt cache ends in
     * the empty-feed result.
     */
    private fun cached(context: Context): CommunityFeedDto? {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_FEED, null) ?: return null
        return runCatching { feedAdapter.fromJson(raw) }.getOrNull()
    }
}
