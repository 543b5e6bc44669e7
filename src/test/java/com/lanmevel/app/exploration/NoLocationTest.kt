/*
 * UI test of the app with no location permission, since the rule chain has no DeviceAt.
 * Exploration falls back to an approximate zone, the surprise screen starts from an unknown
 * position, and community missions cover the whole zone.
 */
package com.lanmevel.app.exploration

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.AppRule
import com.lanmevel.app.MainActivity
import com.lanmevel.app.appComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NoLocationTest {
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    /**
     * Sends a back press through the activity's dispatcher on the UI thread to return to Home
     * between the three screens.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun withoutPermissionExplorationSurpriseAndCommunityUseTheWholeZone() {
        compose.onNodeWithText("Autour de moi").performClick()
        // The approximate-zone notice must show, and a route must still be listed.
        compose.waitForText("zone approximative")
        compose.waitForText("Boucle du Boisvinet")
        back()
        compose.onNodeWithText("Parcours conseille").performScrollTo().performClick()
        compose.waitForText("Depart : Position inconnue")
        compose.onNodeWithText("SURPRENDS-MOI").performScrollTo().performClick()
        // The result heading is matched as a substring because it goes on with the search details.
        compose.waitForText("suggestions pour")
        back()
        compose.onNodeWithText("Communaute terrain").performScrollTo().performClick()
        compose.waitForText("Position inconnue : missions de toute la zone.")
        compose.waitForText("DEMARRER LA MISSION")
    }
}
