/*
 * Runs loop generation through the UI: opening the planner, asking for a loop with no start point
 * to get the prompt, searching for and picking Annecy, choosing 20 km, generating, then opening
 * the second variant in the planner. The click and waitFor helpers come from the routing tests,
 * and waits are given 30 s.
 */
package com.lanmevel.app.loops

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.AppRule
import com.lanmevel.app.MainActivity
import com.lanmevel.app.appComposeRule
import com.lanmevel.app.routing.click
import com.lanmevel.app.routing.find
import com.lanmevel.app.routing.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoopGeneratorScreenTest {
    @get:Rule(order = 0)
    val app = AppRule()

    @get:Rule(order = 1)
    val compose = appComposeRule()

    private fun waitFor(text: String) = compose.waitFor(text, 30_000)

    private fun click(text: String) = compose.click(text)

    @Test
    fun generatesLoopsAndOpensTheChosenOneInThePlanner() {
        // Clicks only the clickable node that has this description.
        compose.onNode(hasContentDescription("Planifier") and hasClickAction()).performClick()
        click("Creer une boucle")
        waitFor("CREER UNE BOUCLE")
        click("GENERER MA BOUCLE")
        // Generating with no start point picked only shows the prompt.
        compose.onNodeWithText("Choisissez un point de depart.").assertExists()

        compose.find(hasSetTextAction() and hasText("Rechercher un lieu de depart")).performTextInput("annecy")
        compose.onNodeWithContentDescription("Rechercher").performClick()
        waitFor("Annecy, Haute-Savoie, France")
        click("Annecy, Haute-Savoie, France")
        click("20 km")
        click("GENERER MA BOUCLE")
        waitFor("BOUCLES PROPOSEES")
        // The summary uses a decimal comma and shows three kept loops out of eight attempts, as
        // the repository test asserts.
        compose.onNodeWithText("Objectif 20,0 km - 3 boucle(s) sur 8 essais").assertExists()
        click("VARIANTE 2")
        click("OUVRIR DANS LE PLANIFICATEUR")

        // In the planner the destination reads Retour followed by the picked place, and the first
        // loop waypoint is named Point boucle 1.
        waitFor("Retour Annecy, Haute-Savoie, France")
        compose.onAllNodesWithText("Point boucle 1").onFirst().assertExists()
    }
}
