/*
 * Starts the main activity under Robolectric on a freshly reset app and checks the first
 * navigation: the home greeting, the start button opening the explore hub, and the home tab
 * leading back to the progression section.
 */
package com.lanmevel.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    /**
     * Order 0 makes AppRule reset the stores before the compose rule launches the activity that
     * reads them.
     */
    @get:Rule(order = 0)
    val app = AppRule()

    @get:Rule(order = 1)
    val compose = appComposeRule()

    @Test
    fun startsOnHomeAndOpensTheExploreHub() {
        compose.onNodeWithText("Pret a partir ?").assertExists()
        compose.onNodeWithText("Partir maintenant").performClick()
        compose.onNodeWithText("EXPLORER").assertExists()
        compose.onNodeWithText("Accueil").performClick()
        compose.onNodeWithText("Ma progression").assertExists()
    }
}
