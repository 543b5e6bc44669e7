/*
 * UI test of the surprise screen, started from the start of route 250. It picks criteria and gets
 * a suggestion, then stops the server to check that the answer is shown again offline, and finally
 * opens the suggested route. The server is restarted after the test.
 */
package com.lanmevel.app.exploration

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.AppRule
import com.lanmevel.app.MainActivity
import com.lanmevel.app.appComposeRule
import com.lanmevel.stubs.StubServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SurpriseMeScreenTest {
    private val compose = appComposeRule()

    // The start of "Boucle du Boisvinet" (route 250).
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(DeviceAt(47.7512, 1.6489)).around(compose)

    @After
    fun tearDown() {
        StubServer.start()
    }

    // A chip's row scrolls sideways, so performScrollTo() would not move the list: scroll it by hand.
    private fun choose(chip: SemanticsNodeInteraction) {
        val list = compose.onNode(hasScrollToIndexAction())
        // The gap is the chip's bottom edge minus the list's bottom edge. For example, a chip
        // ending at 1,900 px under a list ending at 1,800 px needs 100 px of scrolling.
        val below = chip.fetchSemanticsNode().run { positionInRoot.y + size.height } - list.fetchSemanticsNode().boundsInRoot.bottom
        // Scrolls the list vertically only when the chip sits below its visible edge.
        if (below > 0) list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, below) }
        chip.performClick()
    }

    @Test
    fun criteriaGiveSuggestionsKeptOfflineThatOpenTheRoute() {
        compose.closeNearbyEvent()
        compose.onNodeWithText("Parcours conseille").performScrollTo().performClick()
        compose.waitForText("Depart : Ma position actuelle")
        // "25 km" appears on two nodes, and the second one is chosen.
        choose(compose.onAllNodesWithText("25 km")[1])
        choose(compose.onNodeWithText("Difficile"))
        compose.onNodeWithText("SURPRENDS-MOI").performScrollTo().performClick()
        compose.waitForText("VTT des Grands Chenes")
        // Waits for the search to finish so that stopping the server cannot cut this answer short.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Recherche de suggestions...").fetchSemanticsNodes().isEmpty() }

        StubServer.stop()
        compose.onNodeWithText("SURPRENDS-MOI").performScrollTo().performClick()
        // The repeated search with the server down shows the offline notice with the earlier
        // suggestions.
        compose.waitForText("hors connexion")
        compose.scrollToText("VTT des Grands Chenes")
        compose.onAllNodesWithText("VOIR")[0].performClick()
        // The screen title disappearing shows that the tap on VOIR left the surprise screen for
        // the route.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("PARCOURS CONSEILLE").fetchSemanticsNodes().isEmpty() }
    }
}
