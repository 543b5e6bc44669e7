/*
 * Summarises disk usage of a route's tile folder, as computed by the repository's storage.
 */
package com.lanmevel.app.data.offline

data class OfflineMapStorage(
    val tileBytes: Long,
    val tileCount: Int,
    val temporaryBytes: Long
)
