/*
 * Checks AppUpdateRepository against update manifests served by StubServer. Each test writes a
 * manifest through publish, runs a forced or automatic check, and reads the state the repository
 * leaves in its flow. The asserts show the installed version code is 32: 33 counts as an update
 * and 32 does not. tearDown restores both the manifest file and the server, so later tests see
 * them as before.
 */
package com.lanmevel.app.update

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.AppRule
import com.lanmevel.app.data.update.AppUpdateRepository
import com.lanmevel.app.data.update.AppUpdateState
import com.lanmevel.stubs.StubServer
import com.lanmevel.stubs.Updates
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AppUpdateRepositoryTest {
    @get:Rule
    val app = AppRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The manifest file Updates served before any test; tearDown puts it back.
     */
    private val published = Updates.manifestFile

    @Before
    fun setUp() {
        // Emptied before each test with commit, which writes at once, so no state stored there by
        // an earlier test is read.
        context.getSharedPreferences("chemin_libre_app_update", Context.MODE_PRIVATE).edit().clear().commit()
    }

    @After
    fun tearDown() {
        Updates.manifestFile = published
        StubServer.start()
    }

    /**
     * Writes a temporary manifest and points Updates at it. minimum sets
     * minimumSupportedVersionCode and is 30 unless given.
     */
    private fun publish(versionCode: Int, mandatory: Boolean = false, minimum: Int = 30) {
        Updates.manifestFile = File.createTempFile("latest", ".json").apply {
            deleteOnExit()
            writeText(
                """{"platform":"android","versionName":"0.1.$versionCode","versionCode":$versionCode,
                "apkUrl":"/updates/app/android/lanmevel.apk","sha256":"00","size":1,"publishedAt":"2026-12-01",
                "mandatory":$mandatory,"minimumSupportedVersionCode":$minimum,"releaseNotes":["Notes"]}"""
            )
        }
    }

    /**
     * Blocks until the check finishes, then returns the state it left in the repository's flow.
     */
    private fun check(force: Boolean): AppUpdateState = runBlocking {
        AppUpdateRepository.check(context, force)
        AppUpdateRepository.state.value
    }

    @Test
    fun newerVersionIsOptionalUnlessFlaggedOrBelowTheMinimum() {
        publish(33)
        assertTrue(check(force = true) is AppUpdateState.UpdateAvailable)
        publish(33, mandatory = true)
        assertTrue(check(force = true) is AppUpdateState.MandatoryUpdate)
        // Not flagged mandatory, but mandatory all the same, because the installed 32 is below the
        // minimum of 33.
        publish(34, minimum = 33)
        assertTrue(check(force = true) is AppUpdateState.MandatoryUpdate)
        publish(32)
        assertTrue(check(force = true) is AppUpdateState.UpToDate)
    }

    @Test
    fun automaticCheckKeepsTheLastAnswerForSixHoursAndAForcedOneReportsErrors() {
        publish(33)
        assertTrue(check(force = false) is AppUpdateState.UpdateAvailable)
        publish(32)
        // Not forced, the check keeps the earlier UpdateAvailable answer even though 32 is now
        // published. The forced check on the next line reads the new manifest.
        assertTrue(check(force = false) is AppUpdateState.UpdateAvailable)
        assertTrue(check(force = true) is AppUpdateState.UpToDate)

        // With the server down, a forced check reports exactly this Error state.
        StubServer.stop()
        assertEquals(
            AppUpdateState.Error("Verification impossible. Reseau indisponible ou serveur injoignable."),
            check(force = true),
        )
    }

    @Test
    fun onlyAnApkOnTheUpdateHostIsOpened() {
        publish(33)
        val manifest = (check(force = true) as AppUpdateState.UpdateAvailable).manifest
        val opened = shadowOf(context as Application)

        AppUpdateRepository.openUpdate(context, manifest)
        // The relative apkUrl is resolved against the stub server's base URL. nextStartedActivity
        // hands back, and removes, the intent this call started.
        assertEquals(StubServer.baseUrl + "/updates/app/android/lanmevel.apk", opened.nextStartedActivity.dataString)

        // An apkUrl on another host is not opened; the application page URL is started in its
        // place.
        AppUpdateRepository.openUpdate(context, manifest.copy(apkUrl = "https://elsewhere.example/lanmevel.apk"))
        assertEquals(AppUpdateRepository.APPLICATION_PAGE_URL, opened.nextStartedActivity.dataString)
    }
}
