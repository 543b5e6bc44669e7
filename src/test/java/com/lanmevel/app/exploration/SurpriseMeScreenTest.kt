package com.lanmevel.app.exploration

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.AppRule
import com.lanmevel.app.MainActivity
import com.lanmevel.stubs.StubServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SurpriseMeScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    // The start of "Boucle du Boisvinet" (route 250).
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(DeviceAt(47.7512, 1.6489)).around(compose)

    @After
    fun tearDown() {
        StubServer.start()
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() ||
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    @Test
    fun criteriaGiveSuggestionsKeptOfflineThatOpenTheRoute() {
        compose.onNodeWithText("Parcours conseille").performClick()
        waitFor("Depart : Ma position actuelle")
        compose.onAllNodesWithText("25 km")[1].performScrollTo().performClick()
        compose.onNodeWithText("Difficile").performScrollTo().performClick()
        compose.onNodeWithText("SURPRENDS-MOI").performScrollTo().performClick()
        waitFor("VTT des Grands Chenes")

        StubServer.stop()
        compose.onNodeWithText("SURPRENDS-MOI").performScrollTo().performClick()
        waitFor("hors connexion")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("VTT des Grands Chenes"))
        compose.onAllNodesWithText("VOIR")[0].performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("PARCOURS CONSEILLE").fetchSemanticsNodes().isEmpty() }
    }
}
