package com.lanmevel.app

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.lanmevel.app.data.auth.AuthCredentialStore
import com.lanmevel.app.data.auth.AuthSessionStore
import com.lanmevel.app.data.entitlements.FeatureAccess
import com.lanmevel.app.data.favorites.FavoritesRepository
import com.lanmevel.app.data.live.LiveSessionStore
import com.lanmevel.app.data.offline.OfflineMapRepository
import com.lanmevel.app.data.offline.OfflineRouteRepository
import com.lanmevel.app.data.routing.RoutePlannerRepository
import com.lanmevel.app.data.settings.AppSettingsRepository
import com.lanmevel.app.tracking.TrackingSessionStore
import com.lanmevel.stubs.StubServer
import com.lanmevel.stubs.device.AndroidKeyStoreStandIn
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * What the device and the outside world give the app in tests: the Keystore stand-in and the
 * stand-in servers. Each test also gets a fresh device: the app's stores (singletons that keep the
 * first context they see) forget the previous test's application and load the new one's data.
 * Put it before the activity rule: `@get:Rule(order = 0) val app = AppRule()`.
 */
class AppRule : ExternalResource() {
    public override fun before() {
        AndroidKeyStoreStandIn.install()
        StubServer.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        listOf(
            AuthSessionStore, AuthCredentialStore, FeatureAccess, TrackingSessionStore, LiveSessionStore,
            AppSettingsRepository, FavoritesRepository, OfflineMapRepository, OfflineRouteRepository, RoutePlannerRepository,
        ).forEach { store ->
            store.javaClass.declaredFields
                .filter { SharedPreferences::class.java.isAssignableFrom(it.type) || Context::class.java.isAssignableFrom(it.type) }
                .forEach { it.isAccessible = true; it.set(store, null) }
            store.javaClass.methods.firstOrNull { it.name == "init" && it.parameterTypes.contentEquals(arrayOf(Context::class.java)) }
                ?.invoke(store, app)
        }
    }

    /**
     * Compose applies state written outside composition through one dispatcher for the whole JVM,
     * which posts to the main looper. Robolectric drops that looper's messages after each test, and
     * a dropped one leaves the dispatcher waiting on it in every later test, so run them first.
     */
    override fun after() {
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Compose's rule for the app's screens, their coroutines resuming on the main thread (mainThreadEffects). */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = mainThreadEffects { createAndroidComposeRule<MainActivity>(it) }

/** The phone's contacts, for the contact pickers: one person with a mobile number. */
class PhoneContacts : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply { addRow(arrayOf("Lucie Martin", "+33 6 11 22 33 44")) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
