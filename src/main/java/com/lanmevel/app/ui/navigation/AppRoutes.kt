/*
 * Holds the screens' route strings as constants, plus builders that fill the placeholder in the
 * templated ones.
 */
package com.lanmevel.app.ui.navigation

object AppRoutes {
    const val Home = "home"
    const val RoutesFavorites = "routes/favorites"
    const val Routes = "routes"
    const val Account = "account"
    const val Exploration = "exploration"
    const val Explore = "explore"
    const val Map = "map"
    const val Community = "community"
    const val Surprise = "surprise"
    const val Events = "events"
    const val EventDetail = "events/{eventId}"
    const val LanmeVelPlus = "chemin-libre-plus"
    const val RouteDetail = "route/{routeId}"
    /**
     * RouteTrace and RouteFollow reuse the RouteDetail prefix and add one more segment.
     */
    const val RouteTrace = "route/{routeId}/trace"
    const val RouteFollow = "route/{routeId}/follow"
    const val LoopGenerator = "loop-generator"
    const val Planner = "planner"
    const val OfflineRoutes = "routes/offline"
    const val Record = "record"

    /**
     * Each builder inserts the id as given, so routeDetail("42") gives route/42, the RouteDetail
     * template filled in.
     */
    fun routeDetail(routeId: String) = "route/$routeId"
    fun routeTrace(routeId: String) = "route/$routeId/trace"
    fun routeFollow(routeId: String) = "route/$routeId/follow"
    fun eventDetail(eventId: String) = "events/$eventId"
}
