/*
 * Describes one published app release: its version numbers, APK location, SHA-256 hash and size,
 * and whether it is mandatory.
 */
package com.lanmevel.app.data.update

data class AppUpdateManifest(
    val platform: String,
    val versionName: String,
    val versionCode: Int,
    val apkUrl: String,
    val sha256: String,
    val size: Long,
    val publishedAt: String,
    val mandatory: Boolean = false,
    val minimumSupportedVersionCode: Int = 1,
    val releaseNotes: List<String> = emptyList(),
)
