/*
 * Lists the four download states used for offline maps.
 */
package com.lanmevel.app.data.offline

enum class OfflineMapDownloadStatus {
    NOT_DOWNLOADED,
    PARTIAL,
    AVAILABLE,
    ERROR
}
