/*
 * Exercises AuthRepository, the session and credential stores and FeatureAccess directly against
 * the stub server with blocking calls and no UI. setUp initialises the stores with the test
 * context and empties the session, the saved credentials and the plan, so each test starts signed
 * out on the free plan. Calling app.before() again stands for an app restart: the singleton stores
 * drop their context and reload what was persisted. httpCode turns a failing call into its HTTP
 * status so the tests can assert the server's answer.
 */
package com.lanmevel.app.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmevel.app.AppRule
import com.lanmevel.app.data.auth.AuthCredentialStore
import com.lanmevel.app.data.auth.AuthRepository
import com.lanmevel.app.data.auth.AuthSessionStore
import com.lanmevel.app.data.entitlements.FeatureAccess
import com.lanmevel.app.data.entitlements.LanmeVelPlan
import com.lanmevel.app.data.remote.AuthLogoutRequestDto
import com.lanmevel.app.data.remote.NetworkClient
import com.lanmevel.stubs.Auth
import com.lanmevel.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.HttpException

@RunWith(AndroidJUnit4::class)
class AuthRepositoryTest {
    @get:Rule
    val app = AppRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val name = "hiker" + System.nanoTime() % 1_000_000

    @Before
    fun setUp() {
        AuthSessionStore.init(context)
        FeatureAccess.init(context)
        AuthSessionStore.clear()
        AuthCredentialStore.clear(context)
        FeatureAccess.clearToFree()
    }

    private fun register() = runBlocking { AuthRepository.register(name, "$name@example.org", "sentier42", context) }

    /**
     * If the block succeeds, the exception is null and the cast throws, so the test errors instead
     * of returning a code.
     */
    private fun httpCode(block: suspend () -> Unit): Int =
        runCatching { runBlocking { block() } }.exceptionOrNull().let { (it as HttpException).code() }

    @Test
    fun registerLogoutThenLoginWithWrongAndRightPassword() = runBlocking {
        val session = register()
        assertEquals(name, session.user.username)
        assertEquals(LanmeVelPlan.FREE, FeatureAccess.entitlements.value.plan)
        // A non-zero sync time shows that the entitlements were fetched from the server during
        // registration.
        assertTrue(FeatureAccess.entitlements.value.syncedAtMillis > 0)

        AuthRepository.logout()
        assertNull(AuthSessionStore.session.value)
        assertNull(AuthCredentialStore.read(context))
        // With no session and no credentials left, a refresh has nothing to use and returns false.
        assertFalse(AuthRepository.refresh())

        val wrong = runCatching { AuthRepository.login(name, "pas-le-bon", context) }.exceptionOrNull()!!
        assertEquals("Identifiants invalides.", AuthRepository.userMessage(wrong))
        assertNull(AuthSessionStore.session.value)

        assertEquals(session.user.id, AuthRepository.login("$name@example.org", "sentier42", context).user.id)
        // Registering the same username with a different email is refused with 409.
        assertEquals(409, httpCode { AuthRepository.register(name, "other-$name@example.org", "sentier42") })
    }

    @Test
    fun restorePersistentSessionLogsInAgainWithSavedCredentials() = runBlocking {
        val first = register()
        // A restart: the session is gone, the saved credentials stay.
        AuthSessionStore.clear()
        assertTrue(AuthRepository.restorePersistentSession(context))
        val restored = AuthSessionStore.session.value!!
        assertEquals(first.user.id, restored.user.id)
        // The restore performs a new login with the saved credentials, so the user is the same but
        // the access token is new.
        assertNotEquals(first.accessToken, restored.accessToken)

        AuthSessionStore.clear()
        AuthCredentialStore.save(context, name, "oublie")
        assertFalse(AuthRepository.restorePersistentSession(context))
        // Saved credentials the server rejects make the restore fail and are erased.
        assertNull(AuthCredentialStore.read(context))
    }

    @Test
    fun logoutAndDeletionAfterARestartForgetTheSavedCredentials() = runBlocking {
        register()
        // A restart restores the session from its saved tokens, without opening the saved credentials.
        app.before()
        assertTrue(AuthRepository.restorePersistentSession(context))
        AuthRepository.logout(context)
        app.before()
        // Logging out with a context also erases what was persisted, so nothing is left to restore
        // after the next restart.
        assertFalse(AuthRepository.restorePersistentSession(context))

        AuthRepository.login(name, "sentier42", context)
        app.before()
        AuthRepository.deleteAccount("SUPPRIMER", context)
        app.before()
        assertNull(AuthCredentialStore.read(context))
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnA401AndARefusedRefreshSignsOut() = runBlocking {
        val session = register()
        // The server forgets the access token, as when it has expired there.
        StubServer.tokens.remove(session.accessToken)
        AuthRepository.syncMe()
        val refreshed = AuthSessionStore.session.value!!
        assertNotEquals(session.accessToken, refreshed.accessToken)
        assertNotEquals(session.refreshToken, refreshed.refreshToken)

        // Signed out on the server (another device's logout): the refresh is refused too.
        NetworkClient.authApi.logout(AuthLogoutRequestDto(refreshed.refreshToken))
        assertEquals(401, httpCode { AuthRepository.syncMe() })
        // A refused refresh clears the local session and lets the 401 through to the caller.
        assertNull(AuthSessionStore.session.value)
    }

    @Test
    fun deleteAccountNeedsTheTypedConfirmation() = runBlocking {
        register()
        // A wrong confirmation word is answered with 400 and the session is kept.
        assertEquals(400, httpCode { AuthRepository.deleteAccount("oui") })
        assertNotNull(AuthSessionStore.session.value)

        AuthRepository.deleteAccount("SUPPRIMER")
        assertNull(AuthSessionStore.session.value)
        assertNull(AuthCredentialStore.read(context))
        // After deletion the account no longer exists, so logging in again is answered with 401.
        assertEquals(401, httpCode { AuthRepository.login(name, "sentier42") })
    }

    @Test
    fun entitlementsSyncFollowsTheServerPlan() = runBlocking {
        val session = register()
        // A free account is allowed 0 waypoints, so even a single waypoint is refused.
        assertEquals(0, FeatureAccess.sync().maxWaypoints)
        assertFalse(FeatureAccess.canUseWaypoints(1))

        // Billing is not rebuilt; only a test may put an account on Plus.
        Auth.users.getValue(session.user.id).plan = "plus"
        assertEquals(LanmeVelPlan.PLUS, FeatureAccess.sync().plan)
        assertTrue(FeatureAccess.canUseWaypoints(FeatureAccess.DEFAULT_PLUS_MAX_WAYPOINTS))

        AuthRepository.logout()
        // Logout returns the entitlements to the free plan.
        assertEquals(LanmeVelPlan.FREE, FeatureAccess.entitlements.value.plan)
    }
}
