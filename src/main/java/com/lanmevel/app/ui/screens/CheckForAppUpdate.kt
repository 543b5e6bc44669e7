/*
 * Suspends the caller while AppUpdateRepository checks for an app update, always passing a fixed
 * true flag.
 */
package com.lanmevel.app.ui.screens

import android.content.Context
import com.lanmevel.app.data.update.AppUpdateRepository

internal suspend fun checkForAppUpdate(
    context: Context
) {
    AppUpdateRepository.check(
        context,
        true
    )
}
