/*
 * Outcomes of an update check as published by AppUpdateRepository; every outcome except Unknown,
 * Checking and Error carries the manifest that produced it.
 */
package com.lanmevel.app.data.update

sealed interface AppUpdateState {
    data object Unknown : AppUpdateState
    data object Checking : AppUpdateState
    data class UpToDate(val manifest: AppUpdateManifest) : AppUpdateState
    data class UpdateAvailable(val manifest: AppUpdateManifest) : AppUpdateState
    data class MandatoryUpdate(val manifest: AppUpdateManifest) : AppUpdateState
    data class Error(val message: String) : AppUpdateState
}
