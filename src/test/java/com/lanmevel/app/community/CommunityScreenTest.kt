package com.lanmevel.app.community

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.AppRule
import com.lanmevel.app.MainActivity
import com.lanmevel.app.data.auth.AuthRepository
import com.lanmevel.app.exploration.DeviceAt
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
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CommunityScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    // The start of "VTT des Grands Chenes" (route 252, mission m-252).
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(DeviceAt(47.7804, 1.6903)).around(compose)

    @After
    fun tearDown() {
        runBlocking { runCatching { AuthRepository.logout() } }
        Missions.verifications.clear()
        Missions.states.clear()
        Completions.items.removeIf { it.clientRequestId == "community-screen-test" }
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() ||
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    private fun scrollTo(text: String) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))

    private fun tab(label: String) {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("AUTOUR"))
        compose.onNodeWithText(label).performClick()
    }

    @Test
    fun missionIsStartedWalkedCompletedAndShownThenAnotherAbandoned() {
        val name = "eclaireur-" + UUID.randomUUID().toString().take(6)
        runBlocking { AuthRepository.register(name, "$name@example.org", "motdepasse42", compose.activity) }
        compose.onNodeWithText("Communaute terrain").performScrollTo().performClick()
        waitFor("Verifier VTT des Grands Chenes")
        compose.onAllNodesWithText("DEMARRER LA MISSION")[0].performScrollTo().performClick()
        waitFor("EN COURS")

        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val geometry = Missions.all().first { it["id"] == "m-252" }["geometry"] as List<*>
        geometry.map { it as Map<*, *> }.forEach { point ->
            shadowOf(manager).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply { latitude = point["lat"] as Double; longitude = point["lng"] as Double },
            )
        }
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("Couverture 100 %")
        compose.onNodeWithText("TERMINER").performScrollTo().performClick()
        waitFor("Merci ! Chemin verifie a 100 %")

        tab("PARCOURS")
        tab("AUTOUR")
        scrollTo("Chemin verifie : VTT des Grands Chenes")
        compose.onNodeWithText(name, substring = true).assertExists()

        scrollTo("DEMARRER LA MISSION")
        compose.onAllNodesWithText("DEMARRER LA MISSION")[0].performScrollTo().performClick()
        waitFor("ABANDONNER")
        compose.onNodeWithText("ABANDONNER").performScrollTo().performClick()
        waitFor("Mission abandonnee.")
    }

    @Test
    fun activityTabShowsPassagesAndMissionsNeedAMember() {
        Completions.items += Completions.Completion(9_001, "77", "252", LocalDate.now().toString(), "community-screen-test", 25_900.0, 7_200, 400, 95)
        compose.onNodeWithText("Communaute terrain").performScrollTo().performClick()
        waitFor("Verifier VTT des Grands Chenes")
        compose.onAllNodesWithText("DEMARRER LA MISSION")[0].performScrollTo().performClick()
        waitFor("Connectez-vous pour participer aux missions.")

        tab("ACTIVITE")
        waitFor("a parcouru VTT des Grands Chenes")
    }
}
