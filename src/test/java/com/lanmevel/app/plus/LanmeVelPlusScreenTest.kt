/*
 * Opens the Plus screen from Mon espace and checks that it lists every FeatureAccess feature:
 * marked PLUS on the free plan, then INCLUS once server entitlements switch the plan to plus. The
 * test then goes back.
 */
package com.lanmevel.app.plus

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.AppRule
import com.lanmevel.app.MainActivity
import com.lanmevel.app.appComposeRule
import com.lanmevel.app.data.entitlements.FeatureAccess
import com.lanmevel.app.data.remote.EntitlementFeaturesDto
import com.lanmevel.app.data.remote.EntitlementsDto
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LanmeVelPlusScreenTest {
    @get:Rule(order = 0)
    val app = AppRule()

    @get:Rule(order = 1)
    val compose = appComposeRule()

    @After
    fun tearDown() = FeatureAccess.clearToFree()

    @Test
    fun plusScreenShowsWhatThePlanIncludes() {
        compose.onAllNodesWithText("Mon espace").onFirst().performClick()
        compose.onNodeWithText("Decouvrir Chemin Libre+").performScrollTo().performClick()
        compose.onNodeWithText("FREE").assertExists()
        // There is one PLUS label per feature, so the count follows FeatureAccess.Feature.entries.
        compose.onAllNodesWithText("PLUS").assertCountEquals(FeatureAccess.Feature.entries.size)

        // Billing is not rebuilt: only a test turns the plan to Plus.
        FeatureAccess.applyServerEntitlements(EntitlementsDto("plus", EntitlementFeaturesDto(true, true, true, true)))
        // The screen picks up applyServerEntitlements without being reopened.
        compose.onNodeWithText("CHEMIN LIBRE+ actif").assertExists()
        compose.onAllNodesWithText("INCLUS").assertCountEquals(FeatureAccess.Feature.entries.size)
        // Going back returns to Mon espace, where the discover button is still shown.
        compose.onNodeWithText("Retour").performClick()
        compose.onNodeWithText("Decouvrir Chemin Libre+").assertExists()
    }
}
