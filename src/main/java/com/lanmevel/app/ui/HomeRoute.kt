/*
 * Connects each home screen action to a navigation call. It chooses where a resumed tracking
 * session goes from the session's route id, and it prepares the planner's shared state before
 * opening a fresh plan.
 */
package com.lanmevel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.lanmevel.app.domain.model.TrackingSessionSnapshot
import com.lanmevel.app.ui.navigation.AppDestination
import com.lanmevel.app.ui.navigation.AppRoutes
import com.lanmevel.app.ui.screens.HomeScreen

/**
 * Home destination. An active session resumes where it runs: "nav-" ids are planner navigations,
 * "record-" ids recordings, any other id a followed route.
 */
@Composable
internal fun HomeRoute(
    isActiveGpsSession: Boolean,
    session: TrackingSessionSnapshot,
    navController: NavHostController,
    plannerRestoreCachedRoute: MutableState<Boolean>,
    plannerReloadKey: MutableIntState,
) {
    // onPlanRoute clears the cached-route flag and bumps the reload key before it navigates, and
    // it passes false to navigateTopLevelRoute. The resume path below passes true and leaves both
    // states untouched.
    HomeScreen(
        hasActiveSession = isActiveGpsSession,
        activeSessionTitle = session.routeTitle,
        onResumeSession = {
            val routeId = session.routeId.orEmpty()
            when {
                // The "nav-" prefix is checked before the others, so such an id never reaches
                // routeFollow.
                routeId.startsWith("nav-") -> navController.navigateTopLevelRoute(AppDestination.Planner.route, true)
                // orEmpty turns a null routeId into a blank one, and a blank id goes to Create
                // together with recordings. As a result, routeFollow only ever receives a
                // non-blank id.
                routeId.startsWith("record-") || routeId.isBlank() -> navController.navigateTopLevel(AppDestination.Create)
                else -> navController.navigate(AppRoutes.routeFollow(routeId))
            }
        },
        onExplore = { navController.navigateTopLevel(AppDestination.Explore) },
        onExploreAround = { navController.navigate(AppRoutes.Exploration) },
        onSurpriseMe = { navController.navigate(AppRoutes.Surprise) },
        onPlanRoute = {
            plannerRestoreCachedRoute.value = false
            plannerReloadKey.intValue += 1
            navController.navigateTopLevelRoute(AppDestination.Planner.route, false)
        },
        onCreateRoute = { navController.navigateTopLevel(AppDestination.Create) },
        onOpenCommunity = { navController.navigate(AppRoutes.Community) },
        onOpenProgression = { navController.navigateTopLevel(AppDestination.Account) },
    )
}
