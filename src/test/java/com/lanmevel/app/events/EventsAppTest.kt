/*
 * End-to-end UI tests of the events feature. They drive MainActivity against the StubServer:
 * filtering and paging the list, the map, event links at launch and while running, participation
 * counts, creating, editing and cancelling an event, preferences, and the nearby-event alert. The
 * helpers text, click and type find nodes by their visible text and scroll the screen's list when
 * the node is not composed yet. Signed-in tests register a new account before the activity starts.
 */
package com.lanmevel.app.events

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.AppRule
import com.lanmevel.app.MainActivity
import com.lanmevel.app.data.auth.AuthRepository
import com.lanmevel.app.data.auth.AuthSessionStore
import com.lanmevel.app.data.entitlements.FeatureAccess
import com.lanmevel.app.data.events.EventRepository
import com.lanmevel.app.domain.model.EventActivity
import com.lanmevel.app.mainThreadEffects
import com.lanmevel.app.ui.events.EventFormState
import com.lanmevel.stubs.Events
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class EventsAppTest {
    /**
     * Order 0 makes AppRule wrap the compose rule, so its setup runs first and its teardown runs
     * last.
     */
    @get:Rule(order = 0)
    val app = AppRule()

    @get:Rule(order = 1)
    @OptIn(ExperimentalTestApi::class)
    val compose = mainThreadEffects { createEmptyComposeRule(it) }

    private val context: Application = ApplicationProvider.getApplicationContext()

    private fun launch(link: String? = null): ActivityScenario<MainActivity> {
        // With a link, the activity is started by a VIEW intent carrying the parsed URI; without
        // one, by a MAIN intent. setClass targets MainActivity in both cases.
        val intent = link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) } ?: Intent(Intent.ACTION_MAIN)
        return ActivityScenario.launch(intent.setClass(context, MainActivity::class.java))
    }

    private fun signIn() = runBlocking {
        AuthSessionStore.init(context)
        FeatureAccess.init(context)
        val name = "rando" + System.nanoTime() % 1_000_000
        AuthRepository.register(name, "$name@example.org", "sentier42", context)
    }

    /**
     * The wait succeeds as soon as one or more nodes match, so duplicate texts do not fail it. It
     * times out after 10 s.
     */
    private fun waitFor(value: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(value, substring).fetchSemanticsNodes().isNotEmpty()
    }

    // Waits for the text, scrolling the events list to it when the list has not composed it yet.
    private fun text(value: String, substring: Boolean = false): SemanticsNodeInteraction {
        // performScrollToNode throws when there is no scrollable list or no matching item, and
        // runCatching turns that into false, so the wait keeps polling.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(value, substring).fetchSemanticsNodes().isNotEmpty() ||
                runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(value, substring)) }.isSuccess
        }
        // The wait may have ended on its first branch without scrolling, so the list is scrolled
        // again. The first match is then brought into view, and any failure of that scroll is
        // ignored.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(value, substring)) }
        return compose.onAllNodesWithText(value, substring).onFirst().also { runCatching { it.performScrollTo() } }
    }

    private fun click(value: String, substring: Boolean = false) = text(value, substring).performClick()

    /**
     * Finds the field by its label, clears it, then types, so text that was already there is
     * replaced.
     */
    private fun type(field: String, value: String) = text(field).apply { performTextClearance() }.performTextInput(value)

    private fun openEvents() {
        click("Explorer")
        click("Evenements")
    }

    @Test
    fun listFiltersByActivityAndPagesOnToTheDetail() {
        signIn()
        val repository = EventRepository()
        // Creates events "Course 01" to "Course 21", dated 1 to 21 January 2099, and publishes
        // each one so it leaves review and shows in the public list.
        repeat(21) { i ->
            val form = EventFormState(
                title = "Course %02d".format(i + 1), activity = EventActivity.Running,
                startDateTime = "2099-01-%02d 09:00".format(i + 1), latitude = "45.0", longitude = "5.0",
            )
            Events.publish(runBlocking { repository.create(form.toRequest()) }.getOrThrow().id)
        }
        launch().use {
            openEvents()
            waitFor("Sortie VTT des Grands Chenes")
            // This is an exact match, so it hits the running-activity filter chip and not the
            // "Course NN" titles.
            click("Course")
            waitFor("Course 01")
            // The filter hides the seed events, and event 21 is not on the first page.
            assertEquals(0, compose.onAllNodesWithText("Sortie VTT des Grands Chenes").fetchSemanticsNodes().size)
            assertEquals(0, compose.onAllNodesWithText("Course 21").fetchSemanticsNodes().size)
            // Loads the next page, which brings "Course 21" into the list.
            click("VOIR PLUS")
            click("Course 21")
            waitFor("Evenement n°", substring = true)
        }
    }

    @Test
    fun mapListsTheEventsAndOpensOne() {
        launch().use {
            openEvents()
            click("Carte")
            // The map waits 350 ms for the viewport to settle; Robolectric's clock moves only when told.
            compose.waitForIdle()
            // This 400 ms idle passes the 350 ms settle delay, so the map's pending load runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            // Map entries join the title and more text with " · ", so the match is on a substring.
            click("Randonnee du Boisvinet · ", substring = true)
            click("VOIR L'EVENEMENT")
            waitFor("Evenement n°502")
        }
    }

    @Test
    fun bothLinkHostsOpenTheDetailAtStartAndWhileRunning() {
        // buildActivity is used here instead of ActivityScenario so the running activity can be
        // sent a second link through newIntent. The two links use different hosts and path words.
        val controller = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://hikeroute.example/evenements/503")),
        ).setup()
        waitFor("Trail de la foret de Marchenoir")
        waitFor("Evenement n°503")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://hikingapp.example/events/502")))
        waitFor("Evenement n°502")
        // The controller is not closed by use, so its lifecycle is ended by hand.
        controller.pause().stop().destroy()
    }

    @Test
    fun participationCountsAndTheLinkedRoute() {
        signIn()
        launch("https://hikeroute.example/events/504").use {
            click("J'Y VAIS")
            waitFor("Participation enregistree.")
            // Choosing "interested" after "going" moves the count from 1/0 to 0/1, so one account
            // holds one of the two states at a time.
            waitFor("1 y vont · 0 interesses")
            click("CA M'INTERESSE")
            waitFor("0 y vont · 1 interesses")
            // The button on the event opens the linked route, and its place text proves the route
            // detail is shown.
            click("VOIR LE PARCOURS : Sentier des bords de Loire")
            waitFor("Suevres - Loir-et-Cher")
        }
    }

    @Test
    fun createWithValidationThenEditAndCancelFromMyEvents() {
        signIn()
        launch().use {
            openEvents()
            click("Creer")
            // Sending an empty form shows the first validation message.
            click("ENVOYER POUR VALIDATION")
            waitFor("Titre obligatoire.")
            type("Titre", "Sortie du matin")
            type("Date et heure (AAAA-MM-JJ HH:MM)", "2099-06-01 08:30")
            // A decimal comma in the coordinates is accepted by the form.
            type("Latitude", "47,75")
            type("Longitude", "1.65")
            click("ENVOYER POUR VALIDATION")
            waitFor("Evenement envoye pour validation.")
            click("Mes evenements")
            click("Sortie du matin")
            waitFor("En attente de validation")
            click("MODIFIER")
            type("Titre", "Sortie du soir")
            click("ENREGISTRER")
            waitFor("Sortie du soir")
            click("ANNULER L'EVENEMENT")
            waitFor("Evenement annule.")
            waitFor("Annule")
        }
    }

    @Test
    fun preferencesAreSavedForTheAccount() {
        signIn()
        launch().use {
            openEvents()
            waitFor("Sortie VTT des Grands Chenes")
            click("Prefs")
            click("25 km")
            // Finds the save button first, scrolling the list toward it, before the activity chip
            // is clicked.
            text("ENREGISTRER")
            // All activities start selected, so tapping VTT removes Mtb from the set.
            click("VTT")
            click("ENREGISTRER")
            waitFor("Preferences enregistrees.")
        }
        // Reads back through a new repository after the activity has closed, using the account
        // signed in above.
        val saved = runBlocking { EventRepository().preferences() }.getOrThrow()
        assertEquals(25, saved.radiusKm)
        assertEquals(EventActivity.entries - EventActivity.Mtb, saved.activities)
    }

    @Test
    fun nearbyAlertOffersTheSoonestEventAroundTheLastPosition() {
        // Both location permissions are granted, and the device is placed at the start of route
        // 250 before the activity starts.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.7512
            longitude = 1.6489
            time = System.currentTimeMillis()
        })
        launch().use {
            waitFor("Une randonnee a proximite")
            // The distance in the alert uses a decimal comma.
            text("Sortie VTT des Grands Chenes commence bientot a 4,5 km de vous.")
            click("Voir l'evenement")
            waitFor("Evenement n°501")
        }
    }
}
