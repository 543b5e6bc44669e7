/*
 * Tracks whether a completion is queued locally, confirmed, or failed to sync.
 */
package com.lanmevel.app.data.completions

enum class CompletionSyncStatus {
    LOCAL_PENDING,
    SYNCED,
    SYNC_ERROR,
}
