package com.lanmevel.app.scratch

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.ui.screens.RouteDetailScreen
import com.lanmevel.app.ui.screens.RouteMapScreen
import com.lanmevel.app.ui.screens.RoutesScreen
import com.lanmevel.app.ui.theme.LanmeVelTheme
import com.lanmevel.stubs.StubServer
import com.lanmevel.stubs.Tiles
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ScratchTest {
    @get:Rule(order = 0) val reg = object : org.junit.rules.ExternalResource() {
        override fun before() {
            val ctx = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
            val cn = android.content.ComponentName(ctx, androidx.activity.ComponentActivity::class.java)
            org.robolectric.Shadows.shadowOf(ctx.packageManager).addActivityIfNotPresent(cn)
            org.robolectric.Shadows.shadowOf(ctx.packageManager).addIntentFilterForActivity(cn, android.content.IntentFilter(android.content.Intent.ACTION_MAIN).apply { addCategory(android.content.Intent.CATEGORY_LAUNCHER) })
        }
    }
    @get:Rule(order = 1) val compose = androidx.compose.ui.test.junit4.createAndroidComposeRule<androidx.activity.ComponentActivity>()

    @Test
    fun routes() {
        StubServer.start()
        compose.setContent { LanmeVelTheme { RoutesScreen(navigateToRouteDetail = { println("NAV $it") }) } }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Toutes").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(androidx.compose.ui.test.hasScrollAction()).performScrollToNode(androidx.compose.ui.test.hasText("Boucle du Boisvinet"))
        println(compose.onRoot().printToString())
        compose.onNodeWithText("Boucle du Boisvinet").performClick()
    }

    @Test
    fun detail() {
        StubServer.start()
        compose.setContent { LanmeVelTheme { RouteDetailScreen("250", { println("TRACE $it") }, { println("FOLLOW $it") }) } }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Boucle du Boisvinet").fetchSemanticsNodes().isNotEmpty() }
        Thread.sleep(2000); compose.waitForIdle()
        println(compose.onRoot().printToString())
        println("TILES " + Tiles.served.get())
    }

    @Test
    fun map() {
        StubServer.start()
        compose.setContent { LanmeVelTheme { RouteMapScreen({ println("DETAIL $it") }, { println("FOLLOW $it") }) } }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("parcours dans cette zone", substring = true).fetchSemanticsNodes().isNotEmpty() }
        fun find(v: android.view.View): org.osmdroid.views.MapView? = v as? org.osmdroid.views.MapView ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val map = find(compose.activity.window.decorView)!!
        println("MAP size ${map.width}x${map.height} overlays ${map.overlays.size} zoom ${map.zoomLevelDouble} center ${map.mapCenter}")
        val bmp = android.graphics.Bitmap.createBitmap(map.width, map.height, android.graphics.Bitmap.Config.ARGB_8888)
        map.draw(android.graphics.Canvas(bmp))
        Thread.sleep(1500); org.robolectric.shadows.ShadowLooper.idleMainLooper()
        map.draw(android.graphics.Canvas(bmp))
        println("TILES " + Tiles.served.get())
        val marker = map.overlays.filterIsInstance<org.osmdroid.views.overlay.Marker>().first { it.title == "Sentier des bords de Loire" }
        val pt = map.projection.toPixels(marker.position, null)
        println("MARKER at $pt")
        val tapped = marker.onSingleTapConfirmed(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, pt.x.toFloat(), pt.y.toFloat() - 5f, 0), map)
        println("TAPPED $tapped")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("VOIR LA FICHE").fetchSemanticsNodes().isNotEmpty() }
        println(compose.onRoot().printToString())
        compose.onNode(androidx.compose.ui.test.hasScrollAction()).performScrollToNode(androidx.compose.ui.test.hasText("Sentier des bords de Loire"))
        compose.onNodeWithText("Sentier des bords de Loire").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("VOIR LA FICHE").fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        println(compose.onRoot().printToString())
    }
}
