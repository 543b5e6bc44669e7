package com.lanmevel.app.exploration

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.AppRule
import com.lanmevel.app.MainActivity
import com.lanmevel.stubs.StubServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Puts the device at (lat, lng) with the location permission granted, before the activity starts. */
class DeviceAt(private val lat: Double?, private val lng: Double?) : ExternalResource() {
    override fun before() {
        if (lat == null || lng == null) return
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() })
    }
}

@RunWith(AndroidJUnit4::class)
class ExplorationScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    // 11.8 km from "Sentier des bords de Loire" (route 251), the closest route.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(DeviceAt(47.62, 1.48)).around(compose)

    @After
    fun tearDown() {
        StubServer.start()
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() ||
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    private fun scrollTo(text: String) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))

    @Test
    fun aroundMeWidensThenRoutesToASuggestionInThePlanner() {
        compose.onNodeWithText("Autour de moi").performClick()
        waitFor("Rien a moins de 10 km")
        compose.onNodeWithText("ELARGIR A 20 KM").performScrollTo().performClick()
        waitFor("Sentier des bords de Loire")
        scrollTo("Sentier des bords de Loire")
        compose.onNodeWithText("Sentier des bords de Loire").performScrollTo().performClick()
        compose.onNodeWithText("ITINERAIRE JUSQU'ICI").performClick()
        compose.waitUntil(10_000) {
            runCatching { compose.onNodeWithText("Planifier").assertIsSelected() }.isSuccess
        }
    }

    @Test
    fun offlineWithoutCacheOffersARetry() {
        StubServer.stop()
        compose.onNodeWithText("Autour de moi").performClick()
        waitFor("SERVICE INDISPONIBLE")
        StubServer.start()
        compose.onNodeWithText("REESSAYER").performScrollTo().performClick()
        waitFor("ELARGIR A 20 KM")
        compose.onNodeWithText("ELARGIR A 20 KM").performScrollTo().performClick()
        waitFor("Sentier des bords de Loire")
    }
}
