/*
 * Keeps the current live session snapshot in a StateFlow and mirrors every change into private
 * SharedPreferences, so the state outlives the process. init must run first: until it sets the
 * application context, save and updateStatus still update the flow but persist nothing, and load
 * never runs. save and updateStatus merge server responses into the existing snapshot, and clear
 * resets both the flow and the storage.
 */
package com.lanmevel.app.data.live

import android.content.Context
import com.lanmevel.app.data.remote.LiveSessionResponseDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object LiveSessionStore {
    private const val PREFS = "live-session"

    private var appContext: Context? = null
    private val _snapshot = MutableStateFlow(LiveSessionSnapshot())
    val snapshot: StateFlow<LiveSessionSnapshot> = _snapshot.asStateFlow()

    fun init(context: Context) {
        // Repeated calls are ignored, so a later context never reloads stored values over the
        // in-memory state.
        if (appContext != null) return
        appContext = context.applicationContext
        load()
    }

    fun save(
        response: LiveSessionResponseDto,
        selectedContactCount: Int,
        routeId: String?,
        routeTitle: String?
    ) {
        val current = _snapshot.value
        // Null or non-positive inputs keep earlier values, so a count of 0 with a current count of
        // 3 stays 3. sessionId and status always come from the response.
        val next = LiveSessionSnapshot(
            sessionId = response.sessionId,
            publicUrl = response.publicUrl ?: current.publicUrl,
            status = response.status,
            selectedContactCount = if (selectedContactCount > 0) selectedContactCount else current.selectedContactCount,
            routeId = routeId ?: current.routeId,
            routeTitle = routeTitle ?: current.routeTitle
        )
        _snapshot.value = next
        persist(next)
    }

    fun updateStatus(response: LiveSessionResponseDto) {
        val current = _snapshot.value
        // Keeps the id, contact count and route; only the URL and status change.
        val next = current.copy(
            publicUrl = response.publicUrl ?: current.publicUrl,
            status = response.status
        )
        _snapshot.value = next
        persist(next)
    }

    fun clear() {
        _snapshot.value = LiveSessionSnapshot()
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
    }

    private fun load() {
        val prefs = appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE) ?: return
        // 0 is the stored marker for no session, so it maps back to null.
        val sessionId = prefs.getLong("sessionId", 0L).takeIf { it > 0L }
        _snapshot.value = LiveSessionSnapshot(
            sessionId = sessionId,
            publicUrl = prefs.getString("publicUrl", null),
            status = prefs.getString("status", null),
            selectedContactCount = prefs.getInt("selectedContactCount", 0),
            routeId = prefs.getString("routeId", null),
            routeTitle = prefs.getString("routeTitle", null)
        )
    }

    private fun persist(snapshot: LiveSessionSnapshot) {
        val prefs = appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE) ?: return
        prefs.edit()
            .putLong("sessionId", snapshot.sessionId ?: 0L)
            .putString("publicUrl", snapshot.publicUrl)
            .putString("status", snapshot.status)
            .putInt("selectedContactCount", snapshot.selectedContactCount)
            .putString("routeId", snapshot.routeId)
            .putString("routeTitle", snapshot.routeTitle)
            .apply()
    }
}
