/*
 * Records finished routes with the server, and queues them on the device when the user is signed
 * out or the request fails. The queue is one JSON array of PendingCompletion kept in private
 * SharedPreferences. Every change reads the whole list, edits it and writes it all back. Items are
 * matched by clientActivityId, so each completion appears at most once. syncPending retries the
 * queue later, and pendingActivities and pendingCount expose it to the UI.
 */
package com.lanmevel.app.data.completions

import android.content.Context
import com.lanmevel.app.data.auth.AuthSessionStore
import com.lanmevel.app.data.remote.CompletionRequestDto
import com.lanmevel.app.data.remote.CompletionResponseDto
import com.lanmevel.app.data.remote.NetworkClient
import com.lanmevel.app.data.remote.UserActivityDto
import com.lanmevel.app.domain.model.Route
import com.lanmevel.app.domain.model.TrackingSessionSnapshot
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

object CompletionRepository {
    private const val PREFS_NAME = "pending-completions"
    private const val KEY_ITEMS = "items"

    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    private val listType = Types.newParameterizedType(List::class.java, PendingCompletion::class.java)
    /**
     * One adapter handles the whole list, so each save rewrites every queued item.
     */
    private val adapter = moshi.adapter<List<PendingCompletion>>(listType)

    suspend fun completeRoute(
        context: Context,
        route: Route,
        session: TrackingSessionSnapshot,
    ): CompletionResult {
        val pending = PendingCompletion.from(route, session)
        // With no session, nothing is sent; the completion is only queued as LOCAL_PENDING.
        if (AuthSessionStore.session.value == null) {
            savePending(context, pending.copy(status = "LOCAL_PENDING"))
            return pending.toLocalResult(CompletionSyncStatus.LOCAL_PENDING)
        }

        // On success, any earlier queued copy with the same id is dropped. On any thrown error,
        // the entry is saved as SYNC_ERROR, replacing an older copy.
        return sendPending(pending).map { result ->
            removePending(context, pending.clientActivityId)
            result
        }.getOrElse {
            savePending(context, pending.copy(status = "SYNC_ERROR"))
            pending.toLocalResult(CompletionSyncStatus.SYNC_ERROR)
        }
    }

    /**
     * Returns how many items were sent, or 0 when signed out. A failed item does not stop the
     * loop.
     */
    suspend fun syncPending(context: Context): Int {
        if (AuthSessionStore.session.value == null) return 0
        val current = loadPending(context)
        var synced = 0
        val remaining = mutableListOf<PendingCompletion>()
        // Example: queue [A, B]; A succeeds and B fails. The stored list becomes [B as SYNC_ERROR]
        // plus any C added meanwhile, and the method returns 1.
        current.forEach { pending ->
            sendPending(pending).fold(
                onSuccess = { synced++ },
                onFailure = { remaining += pending.copy(status = "SYNC_ERROR") },
            )
        }
        // The failed items replace the ones sent; completions queued while sending are kept.
        saveAll(context, remaining + loadPending(context).filterNot { stored -> current.any { it.clientActivityId == stored.clientActivityId } })
        return synced
    }

    /**
     * Missing duration or distance becomes 0. A non-numeric routeId becomes null, and the status
     * string is passed as source.
     */
    fun pendingActivities(context: Context): List<UserActivityDto> {
        return loadPending(context).map { pending ->
            UserActivityDto(
                activityId = pending.clientActivityId,
                activityType = pending.activityType,
                startedAt = pending.startedAt,
                durationSeconds = pending.durationSeconds ?: 0,
                distanceMeters = pending.distanceMeters ?: 0.0,
                elevationGainMeters = 0.0,
                routeId = pending.routeId.toLongOrNull(),
                routeTitle = pending.routeTitle,
                source = pending.status,
                xpEligible = false,
            )
        }
    }

    fun pendingCount(context: Context): Int = loadPending(context).size

    /**
     * The same clientActivityId is sent as both the idempotency key and clientRequestId on every
     * attempt.
     */
    private suspend fun sendPending(pending: PendingCompletion): Result<CompletionResult> = runCatching {
        NetworkClient.completionApi.completeRoute(
            routeId = pending.routeId,
            idempotencyKey = pending.clientActivityId,
            request = CompletionRequestDto(
                date = pending.completedDate,
                clientRequestId = pending.clientActivityId,
                distanceMeters = pending.distanceMeters,
                durationSeconds = pending.durationSeconds?.toInt(),
                acceptedPoints = pending.acceptedPoints,
                coveragePercent = pending.coveragePercent,
            ),
        ).toDomain(CompletionSyncStatus.SYNCED)
    }

    /**
     * Null flags count as false. Each badge uses its label, then its key, and badges with neither
     * are dropped.
     */
    private fun CompletionResponseDto.toDomain(syncStatus: CompletionSyncStatus): CompletionResult {
        return CompletionResult(
            completionId = completionId,
            routeId = routeId?.toString(),
            date = date,
            created = created == true,
            duplicate = duplicate == true,
            completedRoutesCount = profile?.completedRoutesCount,
            completionTotal = profile?.completionTotal,
            terrainVerified = terrainVerification?.verified == true,
            terrainCoveragePercent = terrainVerification?.coveragePercent,
            newBadges = newBadges.orEmpty().mapNotNull { it.label ?: it.key },
            syncStatus = syncStatus,
        )
    }

    private fun loadPending(context: Context): List<PendingCompletion> {
        val raw = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_ITEMS, "[]")
        // A missing key reads as "[]". Unparsable JSON yields an empty list, which the next save
        // writes over.
        return runCatching { adapter.fromJson(raw.orEmpty()).orEmpty() }.getOrDefault(emptyList())
    }

    private fun savePending(context: Context, pending: PendingCompletion) {
        // Removing the old copy and then appending moves a re-saved id to the end, so it counts as
        // the newest for takeLast.
        val newItems = loadPending(context).filterNot { it.clientActivityId == pending.clientActivityId } + pending
        // Keep only the 50 most recent pending completions.
        saveAll(context, newItems.takeLast(50))
    }

    private fun removePending(context: Context, clientActivityId: String) {
        saveAll(context, loadPending(context).filterNot { it.clientActivityId == clientActivityId })
    }

    /**
     * apply() updates the in-memory preferences at once, so the next loadPending sees the change
     * even before the disk write finishes.
     */
    private fun saveAll(context: Context, items: List<PendingCompletion>) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ITEMS, adapter.toJson(items))
            .apply()
    }
}
