/*
 * Drives the Creer tab end to end through the Compose UI under Robolectric. The first test records
 * a walk by feeding GPS fixes read from a GPX fixture, checks for duplicates and proposes the
 * route, which succeeds only after registering and confirming past the duplicate warning. The
 * second test imports the same GPX through an answered document-picker intent, adds a photo and
 * deletes the draft. The waitFor and click helpers run any services the app has started at each
 * step, so tracking work triggered by a click actually executes. A successful proposal is read
 * back from the stub server's Proposals list.
 */
package com.lanmevel.app.record

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.AppRule
import com.lanmevel.app.MainActivity
import com.lanmevel.app.appComposeRule
import com.lanmevel.app.data.auth.AuthRepository
import com.lanmevel.app.tracking.TrackingHost
import com.lanmevel.stubs.Proposals
import com.lanmevel.stubs.StubServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The Creer tab: record a route with the GPS, import a GPX, keep drafts and propose one. */
@RunWith(AndroidJUnit4::class)
class RecordRouteJobTest {
    /**
     * Order 0 makes this the outer rule, so its setup runs before the compose rule launches the
     * activity.
     */
    @get:Rule(order = 0)
    val appRule = AppRule()

    @get:Rule(order = 1)
    val compose = appComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The tests use this host to run services the app started and to push location fixes into
     * tracking.
     */
    private val host = TrackingHost(app)
    private val gpx = File(StubServer.dataDir, "gpx/boucle-du-boisvinet.gpx")

    /**
     * Polls for up to 10 s. Each poll first runs started services and then looks for a node with
     * the text; with substring=true, part of the text is enough.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        host.runStartedServices()
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        // Clicks the first match. The scroll attempt's failure is ignored because nodes outside a
        // scrollable container cannot scroll. Started services are then run so the click's effects
        // take place.
        compose.onAllNodesWithText(text)[0].also { runCatching { it.performScrollTo() } }.performClick()
        compose.waitForIdle()
        host.runStartedServices()
    }

    @Test
    fun recordAWalkThenEditCheckDuplicatesAndProposeOnceSignedIn() {
        // Fine location must be granted before recording can start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click("Creer")
        click("Randonnee")
        click("DEMARRER L'ENREGISTREMENT")
        waitFor("Creation parcours - Randonnee")
        // Each (lat, lng) pair of the fixture track becomes one fix; the proposal check later
        // expects more than 60 track points.
        Proposals.track(gpx.readText()).forEach { (lat, lng) -> host.fix(lat, lng) }
        click("PAUSE")
        waitFor("REPRENDRE")
        click("TERMINER")
        // Advances the main looper by one second so delayed work queued after TERMINER runs before
        // the saved message is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor("Parcours enregistre sur le telephone.")
        compose.onNodeWithText("Titre").performScrollTo().performTextInput("Tour du Boisvinet")

        click("Verifier les doublons")
        waitFor("Doublon possible detecte.")
        waitFor("Boucle du Boisvinet - ressemblance", substring = true)
        // This first attempt is made signed out and must be refused with the sign-in prompt.
        click("PROPOSER LE PARCOURS")
        waitFor("Connectez-vous dans Mon espace avant de proposer.")

        // nanoTime mod 1,000,000 appends at most six digits, varying the account name between
        // runs.
        val name = "createur" + System.nanoTime() % 1_000_000
        runBlocking { AuthRepository.register(name, "$name@example.org", "sentier42", app) }
        click("PROPOSER LE PARCOURS")
        // Once signed in, the attempt stops on the duplicate warning. "C'est un autre parcours"
        // acknowledges it, so the next attempt goes through.
        waitFor("Ce parcours existe peut-etre deja. Verifiez avant de proposer.")
        click("C'est un autre parcours")
        click("PROPOSER LE PARCOURS")
        waitFor("Proposition envoyee en moderation", substring = true)
        // The stub records each proposal; the last one must carry the typed title and the chosen
        // activity.
        val proposal = Proposals.items.last()
        assertEquals("Tour du Boisvinet", proposal.body["title"])
        assertEquals("Randonnee", proposal.body["activity"])
        assertTrue(proposal.track.size > 60)
        waitFor("Propose")
    }

    @Test
    fun importAGpxFileAsADraftAddAPhotoAndDeleteIt() {
        click("Creer")
        click("Importer un fichier GPX")
        // The shadow captures the document-picker intent started by the import button, so the test
        // can answer it with a result.
        val activity = shadowOf(compose.activity)
        val open = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.action)
        // A copy in cacheDir is returned as the picked document through a file Uri.
        val copy = File(app.cacheDir, "boisvinet.gpx").apply { writeText(gpx.readText()) }
        activity.receiveResult(open.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(copy)))
        waitFor("GPX importe. Completez les infos avant de proposer.")
        // The fixture GPX yields 71 points.
        waitFor("71 points", substring = true)

        click("Ajouter des photos (0/8)")
        val pick = activity.nextStartedActivityForResult
        // The photo file holds two bytes; only the counter going from 0/8 to 1/8 is checked.
        val photo = Uri.fromFile(File(app.cacheDir, "vue.jpg").apply { writeBytes(byteArrayOf(1, 2)) })
        activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        waitFor("Ajouter des photos (1/8)")
        click("Supprimer le brouillon")
        // Deletion is confirmed when the "Infos du parcours" section disappears within 5 s.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Infos du parcours").fetchSemanticsNodes().isEmpty() }
    }
}
