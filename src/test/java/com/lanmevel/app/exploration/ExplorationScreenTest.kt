/*
 * Holds Compose test helpers shared by the exploration tests and UI tests of the "around me"
 * screen. DeviceAt grants fine location and feeds a GPS fix before the activity starts, so a
 * RuleChain must place it after AppRule and before the compose rule. waitForText and scrollToText
 * find text by substring inside the screen's lazy list. closeNearbyEvent dismisses the alert Home
 * shows once a position is known. Each test restarts the server afterwards because one of them
 * stops it.
 */
package com.lanmevel.app.exploration

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.AppRule
import com.lanmevel.app.MainActivity
import com.lanmevel.app.appComposeRule
import com.lanmevel.stubs.StubServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Puts the device at (lat, lng) with the location permission granted, before the activity starts. */
class DeviceAt(private val lat: Double, private val lng: Double) : ExternalResource() {
    /**
     * This runs before the inner compose rule launches the activity, so the app's first location
     * read already sees the simulated fix.
     */
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() })
    }
}

/** Waits for a node holding [text], scrolling the screen's list to it. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String) = waitUntil(10_000) {
    // The wait succeeds when the text is composed or when scrolling the lazy list finds it. A
    // scroll that throws counts as false, and the polling continues for up to 10 s.
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() ||
        runCatching { scrollToText(text) }.isSuccess
}

/**
 * This throws when no node has a scroll-to-index action or no item matches. waitForText catches
 * that, but a direct call fails the test.
 */
fun AndroidComposeTestRule<*, *>.scrollToText(text: String) =
    onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))

/** Closes the alert that Home shows for a nearby event once the device has a position. */
fun AndroidComposeTestRule<*, *>.closeNearbyEvent() {
    // The alert must appear within 10 s, otherwise the wait fails the test.
    waitUntil(10_000) { onAllNodesWithText("Plus tard").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText("Plus tard").performClick()
}

@RunWith(AndroidJUnit4::class)
class ExplorationScreenTest {
    private val compose = appComposeRule()

    // 11.8 km from "Sentier des bords de Loire" (route 251), the closest route.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(DeviceAt(47.62, 1.48)).around(compose)

    @After
    fun tearDown() {
        // Restarts the server after every test, because offlineWithoutCacheOffersARetry stops it
        // and could fail before it reaches its own restart.
        StubServer.start()
    }

    @Test
    fun aroundMeWidensThenRoutesToASuggestionInThePlanner() {
        compose.closeNearbyEvent()
        compose.onNodeWithText("Autour de moi").performClick()
        // The nearest route is 11.8 km away, so the default 10 km finds nothing, while 20 km
        // covers it.
        compose.waitForText("Rien a moins de 10 km")
        compose.onNodeWithText("ELARGIR A 20 KM").performScrollTo().performClick()
        compose.waitForText("Sentier des bords de Loire")
        // The item is scrolled into the lazy list before performScrollTo and the click.
        compose.scrollToText("Sentier des bords de Loire")
        compose.onNodeWithText("Sentier des bords de Loire").performScrollTo().performClick()
        compose.onNodeWithText("ITINERAIRE JUSQU'ICI").performClick()
        // The planner tab being selected shows that the app moved to the planner.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Planifier") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun offlineWithoutCacheOffersARetry() {
        compose.closeNearbyEvent()
        // The server stops only after the alert is closed. No exploration has been loaded at this
        // point, so there is no cache to fall back on.
        StubServer.stop()
        compose.onNodeWithText("Autour de moi").performClick()
        compose.waitForText("SERVICE INDISPONIBLE")
        // The server restarts before the retry, which must then show the normal empty result.
        StubServer.start()
        compose.onNodeWithText("REESSAYER").performScrollTo().performClick()
        compose.waitForText("Rien a moins de 10 km")
    }
}
