/*
 * Opens an event detail screen from an incoming link. It navigates and reports the link as handled
 * only when the host matches, the first path segment is an events segment, and the id is
 * non-blank.
 */
package com.lanmevel.app.ui

import android.net.Uri
import androidx.navigation.NavHostController
import com.lanmevel.app.ui.navigation.AppRoutes

internal suspend fun handleDeepLink(
    deepLinkUri: Uri?,
    navController: NavHostController,
    onDeepLinkHandled: (Uri) -> Unit
) {
    val uri = deepLinkUri ?: return
    val segments = uri.pathSegments
    // Event links look like /events/{id} or /evenements/{id}
    val eventId = segments.getOrNull(1)
    if (
        uri.host == "hikingapp.example" &&
        segments.firstOrNull() in setOf("events", "evenements")
    ) {
        if (!eventId.isNullOrBlank()) {
            navController.navigate(AppRoutes.eventDetail(eventId)) {
                // Keeps a second copy off the stack when that same event route is already on top.
                launchSingleTop = true
            }
            // Runs only after navigating, so links that fail a check are never reported.
            onDeepLinkHandled(uri)
        }
    }
}
