/*
 * UI test of the community screen, with the device placed at the start of route 252 by DeviceAt.
 * The RuleChain runs AppRule, then the position, then the activity, so the location is in place
 * before the screen loads. openCommunity dismisses the nearby event, opens the community section
 * and starts the first listed mission. tearDown signs out and removes the stub mission state and
 * the completion that this class adds.
 */
package com.lanmevel.app.community

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.AppRule
import com.lanmevel.app.MainActivity
import com.lanmevel.app.appComposeRule
import com.lanmevel.app.data.auth.AuthRepository
import com.lanmevel.app.exploration.DeviceAt
import com.lanmevel.app.exploration.closeNearbyEvent
import com.lanmevel.app.exploration.scrollToText
import com.lanmevel.app.exploration.waitForText
import com.lanmevel.app.tracking.TrackingHost
import com.lanmevel.stubs.Completions
import com.lanmevel.stubs.Missions
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CommunityScreenTest {
    /**
     * Not annotated as a rule itself; it runs innermost inside the chain below.
     */
    private val compose = appComposeRule()

    // The start of "VTT des Grands Chenes" (route 252, mission m-252, the closest).
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(DeviceAt(47.7804, 1.6903)).around(compose)

    @After
    fun tearDown() {
        runBlocking { runCatching { AuthRepository.logout() } }
        Missions.verifications.clear()
        Missions.states.clear()
        // Removes only the completion tagged with this class's client request id.
        Completions.items.removeIf { it.clientRequestId == "community-screen-test" }
    }

    private fun openCommunity() {
        compose.closeNearbyEvent()
        compose.onNodeWithText("Communaute terrain").performScrollTo().performClick()
        compose.waitForText("DEMARRER LA MISSION")
        // The first start button belongs to the closest mission, m-252.
        compose.onAllNodesWithText("DEMARRER LA MISSION")[0].performScrollTo().performClick()
    }

    private fun tab(label: String) {
        compose.scrollToText("AUTOUR")
        compose.onNodeWithText(label).performClick()
    }

    @Test
    fun missionIsStartedWalkedCompletedAndShownThenAnotherAbandoned() {
        val name = "eclaireur-" + UUID.randomUUID().toString().take(6)
        runBlocking { AuthRepository.register(name, "$name@example.org", "motdepasse42", compose.activity) }
        openCommunity()
        compose.waitForText("EN COURS")

        // The stub mission's geometry is a list of maps with lat and lng, walked point by point
        // below.
        val geometry = Missions.all().first { it["id"] == "m-252" }["geometry"] as List<*>
        // Fixes closer than the app's 2 s interval are dropped: they come 3 s apart.
        val host = TrackingHost(ApplicationProvider.getApplicationContext())
        // Each point becomes a location fix from the tracking host; after the last one the
        // coverage reaches 100 %.
        geometry.map { it as Map<*, *> }.forEach { point -> host.fix(point["lat"] as Double, point["lng"] as Double) }
        compose.waitForText("Couverture 100 %")
        compose.onNodeWithText("TERMINER").performScrollTo().performClick()
        compose.waitForText("Merci ! Chemin verifie a 100 %")

        // The feed is reloaded once the mission is complete.
        compose.waitForText("Chemin verifie : VTT des Grands Chenes")
        // The verified-path entry in the feed carries the new member's name.
        compose.onNodeWithText(name, substring = true).assertExists()

        compose.scrollToText("DEMARRER LA MISSION")
        compose.onAllNodesWithText("DEMARRER LA MISSION")[0].performScrollTo().performClick()
        compose.waitForText("ABANDONNER")
        compose.onNodeWithText("ABANDONNER").performScrollTo().performClick()
        compose.waitForText("Mission abandonnee.")
    }

    @Test
    fun activityTabShowsPassagesAndMissionsNeedAMember() {
        // Adds a completion of route 252 dated today, tagged so tearDown can remove it.
        Completions.items += Completions.Completion(9_001, "77", "252", LocalDate.now().toString(), "community-screen-test", 25_900.0, 7_200, 400, 95)
        openCommunity()
        // With no one signed in, starting the mission only asks the user to log in.
        compose.waitForText("Connectez-vous pour participer aux missions.")

        tab("ACTIVITE")
        // The activity tab lists passages, including the completion added above.
        compose.waitForText("a parcouru VTT des Grands Chenes")
    }
}
