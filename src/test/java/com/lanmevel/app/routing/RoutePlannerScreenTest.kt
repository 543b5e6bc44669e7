/*
 * Tests the route planner screen in MainActivity: searching places, computing a route, the paywall
 * on waypoints, GPS navigation fed point by point along the computed geometry, and sharing an
 * activity card through the FileProvider. The extension helpers at the end (waitFor, find and
 * click) scroll the first scrollable list to reach nodes that are off screen; the class wraps them
 * with a 20 s timeout. The navigation tests share startNavigationFromMyPosition, which takes the
 * geometry from RoutePlannerRepository's cached route, and finishNavigation, which ends navigation
 * through the overflow menu.
 */
package com.lanmevel.app.routing

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.AppRule
import com.lanmevel.app.MainActivity
import com.lanmevel.app.appComposeRule
import com.lanmevel.app.data.remote.NetworkClient
import com.lanmevel.app.data.routing.RoutePlannerRepository
import com.lanmevel.app.domain.model.GeoPointValue
import com.lanmevel.app.tracking.TrackingHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RoutePlannerScreenTest {
    @get:Rule(order = 0)
    val app = AppRule()

    @get:Rule(order = 1)
    val compose = appComposeRule()

    private val context: Application = ApplicationProvider.getApplicationContext()
    private val notreDame = "Cathedrale Notre-Dame de Paris, Paris, Ile-de-France, France"
    private val eiffel = "Tour Eiffel, Paris, Ile-de-France, France"
    private val host = TrackingHost(context)

    private fun waitFor(text: String) = compose.waitFor(text, 20_000)

    private fun find(matcher: SemanticsMatcher) = compose.find(matcher)

    private fun click(text: String) = compose.click(text)

    /**
     * Types the query into the text field whose text is the field label, presses that field's
     * "Rechercher <field>" button, then waits for and clicks the result. Example: pick("Depart",
     * "notre-dame", notreDame).
     */
    private fun pick(field: String, query: String, result: String) {
        find(hasSetTextAction() and hasText(field)).performTextInput(query)
        compose.onNodeWithContentDescription("Rechercher $field").performClick()
        waitFor(result)
        click(result)
    }

    private fun openPlanner() {
        compose.onNode(hasContentDescription("Planifier") and hasClickAction()).performClick()
        waitFor("PLANIFIER UN ITINERAIRE")
        // The planner resets its draft once its rights call answers: fill it after that.
        compose.waitUntil(20_000) { NetworkClient.okHttpClient.dispatcher.runningCallsCount() == 0 }
        compose.waitForIdle()
    }

    private fun calculate() {
        click("CALCULER L'ITINERAIRE")
        waitFor("Demarrer navigation GPS")
    }

    /** Plays the system's part: the services the app asked for run their commands. */
    private fun runServices() {
        host.runStartedServices()
        compose.waitForIdle()
    }

    private fun feed(point: GeoPointValue) {
        host.fix(point.latitude, point.longitude)
        compose.waitForIdle()
    }

    /** From the device's position (Notre-Dame) to the Eiffel Tower, navigation started. */
    private fun startNavigationFromMyPosition(): List<GeoPointValue> {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The device position is set at Notre-Dame before the planner opens, so "UTILISER MA
        // POSITION" has a fix to use.
        feed(GeoPointValue(48.85296, 2.34990, ""))
        openPlanner()
        click("UTILISER MA POSITION")
        waitFor("Depart: ma position.")
        pick("Destination", "eiffel", eiffel)
        calculate()
        click("Demarrer navigation GPS")
        runServices()
        waitFor("RESTANT")
        // The !! fails the test if no route was cached after calculation.
        return RoutePlannerRepository.cachedRoute()!!.geometry
    }

    private fun finishNavigation() {
        compose.onNodeWithContentDescription("Plus d'actions").performClick()
        click("Terminer")
        click("Confirmer")
        runServices()
        waitFor("Navigation terminee.")
    }

    @Test
    fun plansARouteBetweenTwoSearchedPlaces() {
        openPlanner()
        pick("Depart", "notre-dame", notreDame)
        pick("Destination", "Tour Eiffel", eiffel)
        calculate()
        compose.onAllNodesWithText("Itineraire calcule avec BRouter public HTTP.").onFirst().assertExists()
        // Straight line between the two: 4.1 km, shown truncated to 100 m.
        compose.onNodeWithText("4.0 km").assertExists()
        // The route card shows the BRouter profile label.
        compose.onNodeWithText("BRouter VTT (mtb)").assertExists()
    }

    @Test
    fun waypointOnTheFreePlanShowsThePaywall() {
        openPlanner()
        click("AJOUTER UNE ETAPE")
        compose.onNodeWithText("Chemin Libre+ pour débloquer").assertExists()
        // On the free plan, no "Etape 1" text field is added.
        compose.onAllNodes(hasSetTextAction() and hasText("Etape 1")).assertCountEquals(0)
        click("Continuer avec Chemin Libre+")
        waitFor("CHEMIN LIBRE+")
        compose.onNodeWithText("FREE").assertExists()
    }

    @Test
    fun navigatesThePlannedRouteAlongFedLocations() {
        val geometry = startNavigationFromMyPosition()
        // With integer halving, for example 41 points: 20 are fed before the pause and the
        // remaining 21 after the resume. The last point should bring the remaining distance to "0
        // m".
        geometry.take(geometry.size / 2).forEach(::feed)
        click("PAUSE")
        runServices()
        waitFor("EN PAUSE")
        click("REPRENDRE")
        runServices()
        geometry.drop(geometry.size / 2).forEach(::feed)
        waitFor("0 m")
        finishNavigation()
        compose.onNodeWithText("PREPARER PUBLICATION").assertExists()
    }

    @Test
    fun sharesTheActivityCardThroughTheFileProvider() {
        val geometry = startNavigationFromMyPosition()
        // Only five points are fed before finishing; the share card is still expected.
        geometry.take(5).forEach(::feed)
        finishNavigation()
        click("PREPARER PUBLICATION")
        click("Partager")
        val chooser = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${context.packageName}.fileprovider", uri.authority)
        // Reads the shared file from cacheDir/share-cards by the Uri's last segment, checking that
        // the provider Uri maps to that file.
        val png = java.io.File(context.cacheDir, "share-cards/${uri.lastPathSegment}").readBytes()
        // In the PNG signature, bytes 1 to 3 are ASCII "PNG" (byte 0 is not text). A size above
        // 1000 bytes rules out an almost empty image.
        assertTrue(png.size > 1000 && String(png, 1, 3) == "PNG")
    }
}

/** Waits until [text] shows, scrolling lists to it. */
fun AndroidComposeTestRule<*, *>.waitFor(text: String, timeoutMillis: Long) = waitUntil(timeoutMillis) {
    // Succeeds once the text is present, or once scrolling the first scrollable node to a node
    // with that text succeeds. Failures are swallowed so polling continues until the timeout.
    onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() ||
        runCatching { onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess
}

/** The first node that matches, scrolled into view. */
fun AndroidComposeTestRule<*, *>.find(matcher: SemanticsMatcher): SemanticsNodeInteraction {
    // Scrolls only when nothing matches in the current tree; the first scrollable container is
    // asked to bring a match into view.
    if (onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
        onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher)
    }
    return onAllNodes(matcher).onFirst().also { node -> runCatching { node.performScrollTo() } }
}

fun AndroidComposeTestRule<*, *>.click(text: String) {
    // Matching only clickable nodes avoids picking a plain label with the same text.
    find(hasText(text) and hasClickAction()).performClick()
}
