/*
 * Drives the whole follow flow through the Compose UI: picking route 250 from the catalogue,
 * confirming another user's incident, starting GPS tracking, sharing a live link by SMS to a
 * picked contact, feeding fixes from the route's GPX, going off route and back, pausing, reporting
 * mud and finishing. AppRule has order 0, so it wraps the Compose rule and sets up first.
 * TrackingHost feeds fixes and runs started services, and both helpers call runStartedServices so
 * that service work started from the UI actually runs. Results are checked on screen and in the
 * server's Incidents, Live and Completions records.
 */
package com.lanmevel.app.follow

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.AppRule
import com.lanmevel.app.MainActivity
import com.lanmevel.app.PhoneContacts
import com.lanmevel.app.appComposeRule
import com.lanmevel.app.data.auth.AuthRepository
import com.lanmevel.app.data.incidents.IncidentRepository
import com.lanmevel.app.domain.model.TrackingLocation
import com.lanmevel.app.tracking.TrackingHost
import com.lanmevel.stubs.Completions
import com.lanmevel.stubs.Incidents
import com.lanmevel.stubs.Live
import com.lanmevel.stubs.Proposals
import com.lanmevel.stubs.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Following a route from the catalogue with the GPS fed through the platform LocationManager. */
@RunWith(AndroidJUnit4::class)
class FollowRouteJobTest {
    @get:Rule(order = 0)
    val appRule = AppRule()

    @get:Rule(order = 1)
    val compose = appComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Latitude and longitude pairs parsed from the GPX the server holds for route 250, so the
     * fixes follow the route.
     */
    private val track = Proposals.track(File(StubServer.dataDir, "gpx/boucle-du-boisvinet.gpx").readText())
    private val host = TrackingHost(app)

    /** Waits for a text, scrolling the lazy list that may hold it. */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        host.runStartedServices()
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() || runCatching {
            compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText(text, substring))
        }.isSuccess
    }

    private fun click(text: String) {
        // Takes the first match, scrolls it into view where possible and ignores the failure
        // otherwise, clicks it, then lets Compose settle and runs any service the click started.
        compose.onAllNodesWithText(text)[0].also { runCatching { it.performScrollTo() } }.performClick()
        compose.waitForIdle()
        host.runStartedServices()
    }

    private fun signIn(name: String) = runBlocking {
        val unique = name + System.nanoTime() % 1_000_000
        AuthRepository.register(unique, "$unique@example.org", "sentier42", app).user.id.toString()
    }

    @Test
    fun followTheBoisvinetWithLiveShareIncidentPauseAndFinish() {
        // Registers PhoneContacts as the provider for the contacts authority, so the contact URI
        // returned below resolves to a row.
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        signIn("other")
        // Another account reports the incident near the fourth track point, so the walker meets it
        // on the route and can confirm it.
        val fallen = runBlocking {
            IncidentRepository.report(app, "250", "fallen_tree", TrackingLocation(track[3][0], track[3][1], 5f, null, System.currentTimeMillis()), 400.0, "Chene au sol", null)
        }.getOrThrow()!!
        val walker = signIn("walker")

        click("Explorer")
        click("Parcours")
        waitFor("Boucle du Boisvinet")
        click("Boucle du Boisvinet")
        waitFor("DEMARRER LE PARCOURS")
        click("DEMARRER LE PARCOURS")
        waitFor("Chene au sol", substring = true)
        click("Toujours present")
        waitFor("Merci, confirmation enregistree.")
        // The walker's confirmation moves the other user's report to ACTIVE on the server.
        assertEquals("ACTIVE", Incidents.items.single { it.id == fallen.id }.status)

        click("DEMARRER LE SUIVI GPS")
        waitFor("Prevenir un proche")
        click("Mes contacts")
        // Robolectric records the picker intent instead of launching it; the test answers it with
        // row 7 of the picker's URI, which shows up as Lucie Martin.
        val pick = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(pick.intent.data, "7")))
        waitFor("Lucie Martin - +33 6 11 22 33 44")
        click("Saisir un numero")
        compose.onNodeWithText("Nom").performTextInput("Paul")
        compose.onNodeWithText("Telephone").performTextInput("06 12 34 56 78")
        click("Ajouter")
        waitFor("Paul - 06 12 34 56 78")
        click("Lucie Martin - +33 6 11 22 33 44")
        click("Envoyer le lien")
        waitFor("SMS pret a envoyer", substring = true)
        val sms = shadowOf(app).nextStartedActivity
        // The SMS goes to the chosen contact's number with the spaces removed, and its body ends
        // with the session's /live/ link.
        assertEquals("smsto:+33611223344", sms.dataString)
        val live = Live.sessions.values.single { it.userId == walker }
        assertTrue(sms.getStringExtra("sms_body")!!.endsWith("/live/${live.token}"))

        track.take(6).forEach { (lat, lng) -> host.fix(lat, lng) }
        waitFor("PARTAGE LIVE ACTIF - 1 proche(s)")
        compose.waitUntil(5_000) { live.positions.isNotEmpty() }
        // 0.0022 degree of longitude at about 47.75 N is roughly 164 m east of the track, enough
        // to raise HORS ITINERAIRE; the next fix, back on the track, clears it.
        host.fix(track[5][0], track[5][1] + 0.0022)
        waitFor("HORS ITINERAIRE", substring = true)
        host.fix(track[6][0], track[6][1])
        compose.onAllNodesWithText("HORS ITINERAIRE", substring = true).fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }

        click("PAUSE")
        waitFor("REPRENDRE")
        click("REPRENDRE")
        waitFor("PAUSE")

        click("SIGNALER")
        waitFor("Signaler un probleme")
        click("Boue importante")
        click("Envoyer")
        waitFor("Signalement en attente de moderation.")
        assertTrue(Incidents.items.any { it.userId == walker && it.type[0] == "mud" })

        compose.onNodeWithContentDescription("Plus d'actions").performClick()
        click("Terminer")
        waitFor("Terminer la sortie ?")
        // The first Terminer opens the confirmation dialog, and this second one, inside the
        // dialog, ends the outing.
        click("Terminer")
        waitFor("Parcours ajoute a vos realisations.")
        // Finishing records exactly one completion for the walker and also finishes the live
        // session on the server.
        val completion = Completions.of(walker).single()
        assertEquals("250", completion.routeId)
        assertTrue(completion.distanceMeters!! > 500.0)
        assertEquals("FINISHED", live.status)
        compose.onNodeWithText("Carte / trace").assertExists()
    }
}
