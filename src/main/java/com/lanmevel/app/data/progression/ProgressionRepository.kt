/*
 * Builds the progression dashboard by joining activities recorded on the device with whatever the
 * progression API returns, and each remote call may fail without affecting the others. Local route
 * drafts become activity DTOs and are combined with pending completions and the remote activity
 * list, then sorted newest first. Totals for today, week, month, year and lifetime are recomputed
 * from that merged list, so local work shows up even when the server answers. Missing progression,
 * achievements or goals are replaced by local totals or empty responses.
 */
package com.lanmevel.app.data.progression

import android.content.Context
import com.lanmevel.app.data.completions.CompletionRepository
import com.lanmevel.app.data.recording.RecordedRouteDraftStore
import com.lanmevel.app.data.remote.AchievementsResponseDto
import com.lanmevel.app.data.remote.ActivitiesResponseDto
import com.lanmevel.app.data.remote.GoalsResponseDto
import com.lanmevel.app.data.remote.NetworkClient
import com.lanmevel.app.data.remote.PeriodsDto
import com.lanmevel.app.data.remote.ProgressionResponseDto
import com.lanmevel.app.data.remote.StatsAggregateDto
import com.lanmevel.app.data.remote.StatsResponseDto
import com.lanmevel.app.data.remote.UserActivityDto
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.max

object ProgressionRepository {
    /**
     * The draft store is initialised before its drafts are read, and the completion sync runs
     * before pending completions are listed, so that list reflects the sync attempt. A failed sync
     * is ignored. The result is marked server-backed only when both stats and progression arrived.
     */
    suspend fun dashboard(context: Context): ProgressionDashboard {
        RecordedRouteDraftStore.init(context)
        runCatching { CompletionRepository.syncPending(context) }
        val pendingCompletions = CompletionRepository.pendingActivities(context)
        // Only drafts flagged countsAsActivity with a positive elapsed time are kept. startedAt
        // keeps only the local calendar date, and duration is truncated to whole seconds, so 90500
        // ms becomes 90 s. Missing elevation becomes 0, and a blank title gets a default label.
        val localActivities = RecordedRouteDraftStore.drafts.value
            .filter { it.countsAsActivity && it.elapsedMillis > 0L }
            .map { draft ->
                UserActivityDto(
                    activityId = "local-${draft.id}",
                    activityType = draft.activity,
                    startedAt = Instant.ofEpochMilli(draft.startedAtMillis).atZone(ZoneId.systemDefault()).toLocalDate().toString(),
                    durationSeconds = draft.elapsedMillis / 1000,
                    distanceMeters = draft.distanceMeters,
                    elevationGainMeters = draft.elevationGainMeters ?: 0.0,
                    routeId = null,
                    routeTitle = draft.title.ifBlank { "Sortie locale" },
                    source = if (draft.submittedPostId == null) "local_pending" else "local_submitted",
                    false
                )
            }
        val allLocalActivities = localActivities + pendingCompletions
        // Each endpoint is wrapped on its own, so a failure yields null for that part only.
        val stats = runCatching { NetworkClient.progressionApi.stats() }.getOrNull()
        val activities = runCatching { NetworkClient.progressionApi.activities() }.getOrNull()
        val progression = runCatching { NetworkClient.progressionApi.progression() }.getOrNull()
        val achievements = runCatching { NetworkClient.progressionApi.achievements() }.getOrNull()
        val goals = runCatching { NetworkClient.progressionApi.goals() }.getOrNull()

        val mergedActivities = mergeActivities(activities, allLocalActivities)
        val activityStats = statsFromActivities(mergedActivities.items, stats)
        return ProgressionDashboard(
            stats = activityStats,
            activities = mergedActivities,
            progression = progression ?: localProgression(mergedActivities.items),
            achievements = achievements ?: AchievementsResponseDto(),
            goals = goals ?: GoalsResponseDto(),
            isServerBacked = stats != null && progression != null,
            localPendingCount = localActivities.count { it.source == "local_pending" } + CompletionRepository.pendingCount(context)
        )
    }

    private fun mergeActivities(
        remote: ActivitiesResponseDto?,
        local: List<UserActivityDto>
    ): ActivitiesResponseDto {
        // Local items are not deduplicated against remote ones. Sorting compares startedAt as
        // text, which orders ISO dates chronologically. A missing date becomes an empty string and
        // sorts last.
        val items = (local + remote?.items.orEmpty()).sortedByDescending { it.startedAt.orEmpty() }
        return ActivitiesResponseDto(
            source = remote?.source ?: "local_pending",
            items = items
        )
    }

    /**
     * Every period receives the same all-time aggregate, with no date filtering.
     */
    private fun localStats(activities: List<UserActivityDto>): StatsResponseDto {
        val total = aggregate(activities)
        return StatsResponseDto(
            source = "local_pending",
            periods = PeriodsDto(today = total, week = total, month = total, year = total, lifetime = total)
        )
    }

    /**
     * Remote stats, when present, contribute only their other fields and source, because periods
     * are always recomputed here. The windows include today, so 6 days back covers seven days, 29
     * covers thirty and 364 covers 365.
     */
    private fun statsFromActivities(
        activities: List<UserActivityDto>,
        remote: StatsResponseDto?
    ): StatsResponseDto {
        val today = LocalDate.now()
        val periods = PeriodsDto(
            today = aggregate(activities.filter { it.date == today }),
            week = activitiesSince(today, activities, 6),
            month = activitiesSince(today, activities, 29),
            year = activitiesSince(today, activities, 364),
            lifetime = aggregate(activities)
        )
        return (remote ?: StatsResponseDto()).copy(
            source = remote?.source ?: "activities",
            periods = periods
        )
    }

    /**
     * Missing or unparseable dates give null. Such activities drop out of today and the rolling
     * windows but still count in lifetime.
     */
    private val UserActivityDto.date: LocalDate?
        get() = runCatching { LocalDate.parse(startedAt.orEmpty().take(10)) }.getOrNull()

    private fun activitiesSince(today: LocalDate, activities: List<UserActivityDto>, days: Long): StatsAggregateDto {
        val start = today.minusDays(days)
        // There is no upper bound, so activities dated after today also fall inside every window.
        return aggregate(activities.filter { activity -> activity.date?.let { !it.isBefore(start) } == true })
    }

    private fun localProgression(activities: List<UserActivityDto>): ProgressionResponseDto {
        val total = aggregate(activities)
        // Passes 0 as the first argument and uses the lifetime aggregate of the merged list as
        // totals.
        return ProgressionResponseDto(0, totals = total)
    }

    private fun aggregate(activities: List<UserActivityDto>): StatsAggregateDto {
        val distance = activities.sumOf { it.distanceMeters }
        val duration = activities.sumOf { it.durationSeconds }
        val elevation = activities.sumOf { it.elevationGainMeters }
        // Local drafts always have a null routeId, so they never raise the distinct-route count.
        val routes = activities.mapNotNull { it.routeId }.distinct().size
        val activeDays = activities.mapNotNull { it.startedAt?.take(10) }.distinct().size
        // Active days count distinct date prefixes. Speed is kilometres per hour, so 10000 m over
        // 3600 s gives 10 km/h. It is null when the total duration is zero.
        return StatsAggregateDto(
            distanceMeters = distance,
            durationSeconds = duration,
            activitiesCount = activities.size,
            elevationGainMeters = elevation,
            differentRoutesCount = routes,
            activeDaysCount = activeDays,
            averageSpeedKmh = if (duration > 0) max(0.0, (distance / 1000.0) / (duration / 3600.0)) else null
        )
    }
}
