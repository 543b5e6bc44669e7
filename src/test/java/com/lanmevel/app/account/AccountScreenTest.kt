/*
 * Drives the account screen end to end with Compose UI tests against the stub server. It covers
 * registration, logout, a failed then a successful login, progression after a completed route,
 * deletion with a typed confirmation, trusted contacts and the keep-screen-on and update settings.
 * The rules run in a fixed order: AppRule resets the device and stores, signedOut clears any
 * session left in the singleton stores, and only then does the activity start. The helpers scroll
 * each node into view before acting, because the screen's items can lie off screen. waitFor polls
 * the semantics tree because network results arrive after composition goes idle.
 */
package com.lanmevel.app.account

import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.view.WindowManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.AppRule
import com.lanmevel.app.MainActivity
import com.lanmevel.app.PhoneContacts
import com.lanmevel.app.appComposeRule
import com.lanmevel.app.data.auth.AuthCredentialStore
import com.lanmevel.app.data.auth.AuthSessionStore
import com.lanmevel.app.data.completions.CompletionRepository
import com.lanmevel.app.data.repository.RouteRepositoryProvider
import com.lanmevel.app.domain.model.TrackingSessionSnapshot
import com.lanmevel.stubs.StubServer
import com.lanmevel.stubs.Updates
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AccountScreenTest {
    @get:Rule(order = 0)
    val app = AppRule()

    /** The stores are objects: a session left by an earlier test would outlive its app. */
    @get:Rule(order = 1)
    val signedOut = object : ExternalResource() {
        // Runs after AppRule has re-initialised the stores and before the activity starts, so the
        // screen always opens signed out.
        override fun before() {
            AuthSessionStore.clear()
            AuthCredentialStore.clear(null)
        }
    }

    @get:Rule(order = 2)
    val compose = appComposeRule()

    /**
     * Captured at construction so tearDown can restore the manifest that publish() replaces;
     * otherwise a later test would be offered this test's version.
     */
    private val published = Updates.manifestFile
    /**
     * A name such as "rando123456": nanoTime modulo 1 000 000 keeps the suffix to six digits, so
     * repeated runs against the same stub accounts rarely hit an already registered name.
     */
    private val name = "rando" + System.nanoTime() % 1_000_000

    @After
    fun tearDown() {
        Updates.manifestFile = published
    }

    private fun text(value: String): SemanticsNodeInteraction = compose.onNodeWithText(value).performScrollTo()

    private fun click(value: String) = text(value).performClick()

    /**
     * Clears the field first so a retyped value, such as the correct password after "mauvais",
     * replaces the old text instead of being appended to it.
     */
    private fun type(field: String, value: String) = text(field).apply { performTextClearance() }.performTextInput(value)

    /**
     * Polls for up to 10 000 ms until at least one node shows the text, matched exactly unless
     * substring is set.
     */
    private fun waitFor(value: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(value, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openAccount() {
        compose.onNodeWithText("Mon espace").performClick()
        // The keep-screen-on label is used as the sign that the account screen has finished
        // loading.
        waitFor("Garder l'ecran allume")
    }

    @Test
    fun registerLogOutLogInAgainSeeProgressionAndDeleteTheAccount() {
        openAccount()
        click("Creer un compte")
        type("Pseudo", name)
        type("Email", "$name@example.org")
        type("Mot de passe", "sentier42")
        click("Creer mon compte")
        waitFor("Se deconnecter")
        text("Connecte").assertExists()

        click("Se deconnecter")
        waitFor("Vous etes deconnecte.")
        type("Email ou pseudo", name)
        type("Mot de passe", "mauvais")
        click("Se connecter")
        // A failed login shows the error and keeps the form filled in, so only the password needs
        // to be retyped.
        waitFor("Identifiants invalides.")
        type("Mot de passe", "sentier42")
        click("Se connecter")
        waitFor("Bienvenue $name.")

        // A route followed to its end shows in the progression.
        runBlocking {
            // Route 250 comes from the production repository and is recorded as completed
            // directly, without tracking a walk.
            val route = RouteRepositoryProvider.production.getRoute("250").getOrThrow()
            // 9 000 000 ms is 2.5 hours and 8 500 m is shown below as "8,5 km", with a decimal
            // comma.
            CompletionRepository.completeRoute(compose.activity, route, TrackingSessionSnapshot(elapsedMillis = 9_000_000, distanceMeters = 8_500.0))
        }
        // Leaving for home and reopening the account makes the screen load the progression again,
        // now including the completion.
        compose.onNodeWithText("Accueil").performClick()
        openAccount()
        waitFor("Niveau 1 - 112 XP")
        waitFor("Boucle du Boisvinet - 8,5 km", substring = true)

        click("Supprimer mon compte")
        compose.onNodeWithText("Confirmation").performTextInput("oui")
        compose.onNodeWithText("Supprimer definitivement").performClick()
        // "oui" is rejected with a field error and the dialog stays open, so the field is cleared
        // and "SUPPRIMER" is typed.
        waitFor("Verifier les champs saisis.")
        compose.onNodeWithText("Confirmation").apply { performTextClearance() }.performTextInput("SUPPRIMER")
        compose.onNodeWithText("Supprimer definitivement").performClick()
        waitFor("Compte supprime. Les donnees hors ligne restent sur ce telephone.")
        text("Connexion").assertExists()
    }

    /**
     * Types into Nom and Telephone without clearing them, so each call expects the dialog to open
     * with empty fields.
     */
    private fun addByHand(who: String, phone: String) {
        click("Ajouter a la main")
        compose.onNodeWithText("Nom").performTextInput(who)
        compose.onNodeWithText("Telephone").performTextInput(phone)
        compose.onNodeWithText("Enregistrer").performClick()
    }

    @Test
    fun trustedContactsByHandAndFromThePhoneContactsUpToThree() {
        // Registers the provider under the contacts authority, so the URI returned by the picker
        // resolves to its single row.
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        openAccount()
        click("Choisir dans les contacts")
        val activity = shadowOf(compose.activity)
        val pick = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The provider ignores the URI it is given and always returns its one person, so the
        // appended id "7" only has to form a valid contact URI.
        activity.receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(pick.intent.data, "7")))
        waitFor("Lucie Martin - +33 6 11 22 33 44")

        addByHand("Paul", "06 12 34 56 78")
        waitFor("Paul - 06 12 34 56 78")
        // The same number spaced differently: refused, and the dialog stays open.
        addByHand("Paulo", "0612345678")
        waitFor("Ce numero est deja enregistre.")
        compose.onNodeWithText("Annuler").performClick()
        addByHand("Ines", "07 00 00 00 01")
        waitFor("Ines - 07 00 00 00 01")
        compose.onNodeWithText("Ajouter a la main").assertDoesNotExist()

        compose.onAllNodesWithText("Retirer")[0].performScrollTo().performClick()
        waitFor("Ajouter a la main")
    }

    private fun publish(versionCode: Int, mandatory: Boolean = false) {
        Updates.manifestFile = File.createTempFile("latest", ".json").apply {
            deleteOnExit()
            writeText(
                """{"platform":"android","versionName":"0.1.$versionCode","versionCode":$versionCode,
                "apkUrl":"/updates/app/android/lanmevel.apk","sha256":"00","size":1,"publishedAt":"2026-12-01",
                "mandatory":$mandatory,"minimumSupportedVersionCode":30,"releaseNotes":["Notes"]}"""
            )
        }
    }

    @Test
    fun keepScreenOnAndUpdateChecksWithADismissedVersion() {
        openAccount()
        // Re-reads the window flags on each call; a non-zero result means FLAG_KEEP_SCREEN_ON is
        // set.
        val flags = { compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        // Matching on text and toggleability picks the switch row carrying the label, not some
        // other node that shows the same text.
        compose.onNode(hasText("Garder l'ecran allume") and isToggleable()).performScrollTo().performClick()
        compose.waitForIdle()
        assertTrue(flags() != 0)
        compose.onNode(hasText("Garder l'ecran allume") and isToggleable()).performScrollTo().performClick()
        // Turning the flag off is awaited for up to 5 s rather than checked once after idle.
        compose.waitUntil(5_000) { flags() == 0 }

        publish(32)
        click("Verifier les mises a jour")
        // Publishing 32 reports up to date while 33 brings an offer, so the installed build counts
        // as at least 32 and below 33.
        waitFor("Application a jour.")

        publish(33)
        click("Verifier les mises a jour")
        waitFor("Version 0.1.33 disponible.")
        compose.onNodeWithText("Mise a jour disponible").assertExists()
        click("Telecharger la mise a jour")
        // The download opens an activity on the absolute APK URL instead of fetching the file
        // inside the app.
        assertEquals(StubServer.baseUrl + "/updates/app/android/lanmevel.apk", shadowOf(compose.activity.application).nextStartedActivity.dataString)
        compose.onNodeWithText("Plus tard").performClick()
        compose.onNodeWithText("Mise a jour disponible").assertDoesNotExist()
        // The same version stays dismissed; a mandatory one cannot be put off.
        click("Verifier les mises a jour")
        waitFor("Version 0.1.33 disponible.")
        // A re-check of the dismissed 0.1.33 still shows the message, but not the dialog.
        compose.onNodeWithText("Mise a jour disponible").assertDoesNotExist()
        publish(34, mandatory = true)
        click("Verifier les mises a jour")
        waitFor("Mise a jour requise")
        // A mandatory version shows the required-update dialog without the "Plus tard" button.
        compose.onNodeWithText("Plus tard").assertDoesNotExist()
    }
}
