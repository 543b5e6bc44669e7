/*
 * Drives the app's route screens end to end against the stub server through Compose semantics.
 * Each test starts from the home screen and opens the catalogue, a route page, the trace, the map
 * or the personal space by visible text, then waits for the texts that prove each step took
 * effect. AppRule wraps every test, with the Compose rule inside it. The offline test stops
 * StubServer to show that saved data opens without it. The map test reaches into the osmdroid
 * MapView to tap a marker and to count the tiles Tiles serves.
 */
package com.lanmevel.app.ui.routes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.AppRule
import com.lanmevel.app.MainActivity
import com.lanmevel.app.appComposeRule
import com.lanmevel.stubs.StubServer
import com.lanmevel.stubs.Tiles
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

@RunWith(AndroidJUnit4::class)
class RoutesJourneyTest {
    /**
     * Order 0 makes AppRule the outer rule, so it is set up before the Compose rule and torn down
     * after it.
     */
    @get:Rule(order = 0)
    val app = AppRule()

    @get:Rule(order = 1)
    val compose = appComposeRule()

    /**
     * Polls until some node contains the text, even as a substring. On each poll it tries to
     * scroll a scrollable node toward the text, and any failure there is ignored, for example when
     * there is no scrollable node or no match yet. On timeout it prints the whole semantics tree
     * before rethrowing, to show what the screen held instead.
     */
    private fun waitFor(text: String, timeout: Long = 10_000) = try {
        compose.waitUntil(timeout) {
            // Lazy lists compose only what is on screen: scroll to the text if it is further down.
            runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true)) }
            compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: Throwable) { println("DEBUG waiting for $text\n" + compose.onRoot().printToString()); throw e }

    private fun open(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performClick()
    }

    /**
     * From the home screen, opens the route catalogue and waits until its counter reads 6 parcours
     * sur 6, the list before any search.
     */
    private fun openCatalogue() {
        compose.onNodeWithText("Partir maintenant").performClick()
        compose.onNodeWithText("Parcours").performClick()
        waitFor("6 parcours sur 6")
    }

    @Test
    fun searchOpenMarkFavouriteAndFindItInTheFavourites() {
        openCatalogue()
        // The search field can lie below the visible part of the list, so the list is scrolled to
        // the first node that accepts text before typing. The query sentier then narrows the count
        // to 1 parcours sur 6.
        compose.onNode(hasScrollAction()).performScrollToNode(hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextInput("sentier")
        waitFor("1 parcours sur 6")
        open("Sentier des bords de Loire")
        waitFor("DEMARRER LE PARCOURS")
        open("AJOUTER AUX FAVORIS")
        waitFor("RETIRER DES FAVORIS")
        open("VOIR LA TRACE")
        waitFor("5.3 km")
        compose.onNodeWithContentDescription("Retour").performClick()
        open("DEMARRER LE PARCOURS")
        // Checked right after the click: the start button is gone, so starting the route left this
        // page.
        compose.onNodeWithText("DEMARRER LE PARCOURS").assertDoesNotExist()

        compose.onNodeWithText("Mon espace").performClick()
        open("Favoris")
        waitFor("1 parcours sur 6")
        compose.onNodeWithText("Sentier des bords de Loire", substring = true).assertExists()
        // Removing the route from within the favourites list drops the counter from 1 to 0.
        compose.onNodeWithContentDescription("Retirer des favoris").performClick()
        waitFor("0 parcours sur 6")
    }

    @Test
    fun routeAndMapGoOfflineAndTheTraceOpensWithoutTheServer() {
        openCatalogue()
        open("Boucle du Boisvinet")
        open("TELECHARGER HORS LIGNE")
        waitFor("GPX disponible hors ligne.")
        open("TELECHARGER LA CARTE")
        waitFor("Carte disponible hors ligne.", 30_000)
        // From here the server is down, so the personal space, the offline list and the 8.8 km
        // trace must come from what was downloaded. The finally block restarts the server for the
        // tests that follow, even when a step fails.
        StubServer.stop()
        try {
            compose.onNodeWithText("Mon espace").performClick()
            open("Parcours hors ligne")
            waitFor("Fiches et traces GPX")
            open("TRACE")
            waitFor("8.8 km")
            compose.onNodeWithContentDescription("Retour").performClick()
            open("SUPPRIMER TOUT LE HORS LIGNE")
            waitFor("Aucun parcours hors ligne")
        } finally {
            StubServer.start()
        }
    }

    @Test
    fun mapMarkerOpensItsPreviewCardAndTheRoute() {
        compose.onNodeWithText("Partir maintenant").performClick()
        compose.onNodeWithText("Carte").performClick()
        waitFor("6 parcours dans cette zone")
        // Walks the view tree depth first from the window's decor view and returns the first
        // osmdroid MapView, since the map is a plain view and not a Compose node.
        fun find(view: View): MapView? = view as? MapView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        val map = find(compose.activity.window.decorView)!!
        // Tile count taken before this test's draw; the final check needs it to have grown.
        val served = Tiles.served.get()
        // A draw pass places the markers and asks the tile stand-in for the visible tiles.
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        val marker = map.overlays.filterIsInstance<Marker>().first { it.title == "VTT des Grands Chenes" }
        val at = map.projection.toPixels(marker.position, null)
        compose.runOnUiThread {
            // Sent on the UI thread, 10 px above the pixel of the marker's position, which lands
            // inside the icon if it is drawn above that point. This opens the marker's preview
            // card.
            marker.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x.toFloat(), at.y - 10f, 0), map)
        }
        open("VOIR LA FICHE")
        waitFor("DEMARRER LE PARCOURS")
        waitFor("La Chapelle-Saint-Martin-en-Plaine")
        // Waits up to 10 s for Tiles to count more tiles than the snapshot taken before the draw.
        compose.waitUntil(10_000) { Tiles.served.get() > served }
        assertTrue(Tiles.served.get() > served)
    }
}
