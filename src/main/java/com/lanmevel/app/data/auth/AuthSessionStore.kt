/*
 * Keeps the signed-in session in encrypted shared preferences and mirrors it in a StateFlow that
 * callers can observe. init must run first: it builds an AES256-GCM master key, opens the
 * encrypted store once under a double-checked lock, and loads any stored session into the flow.
 * save turns a login response into absolute expiry times, writes every field and then publishes
 * the session, while clear wipes the store and emits null. The token getters and validity checks
 * read only the in-memory flow, never the preferences.
 */
package com.lanmevel.app.data.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.lanmevel.app.data.remote.AuthResponseDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AuthSessionStore {
    private const val PREFS_NAME = "chemin_libre_auth"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_ACCESS_EXPIRES_AT = "access_expires_at"
    private const val KEY_REFRESH_EXPIRES_AT = "refresh_expires_at"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_DISPLAY_NAME = "display_name"
    private const val KEY_USERNAME = "username"
    private const val KEY_AVATAR = "avatar"

    /**
     * Volatile so the unlocked null check in init sees a store published by another thread; it
     * stays null until init finishes.
     */
    @Volatile
    private var prefs: SharedPreferences? = null
    private val lock = Any()

    /**
     * Holds null when no one is signed in or the stored record is incomplete; session exposes it
     * read-only.
     */
    private val _session = MutableStateFlow<AuthSession?>(null)
    val session: StateFlow<AuthSession?> = _session.asStateFlow()

    fun init(context: Context) {
        // After the first successful call, init returns here without taking the lock.
        if (prefs != null) return
        synchronized(lock) {
            if (prefs == null) {
                val masterKey = MasterKey.Builder(context.applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()

                // Loads the stored session once, before prefs is published, so a concurrent call
                // that finds prefs set already sees the session.
                prefs = EncryptedSharedPreferences.create(
                    context.applicationContext,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                ).also { _session.value = readSession(it) }
            }
        }
    }

    fun currentAccessToken(): String? = _session.value?.accessToken

    fun currentRefreshToken(): String? = _session.value?.refreshToken

    /**
     * A token is valid only if it expires more than the leeway after now: with expiry 1_000_000,
     * leeway 60_000 and now 950_000, 940_000 > 950_000 is false, so a token within a minute of
     * expiry counts as expired. Returns false when there is no session or the token is blank.
     */
    fun hasValidAccessToken(nowMillis: Long = System.currentTimeMillis(), leewayMillis: Long = 60_000): Boolean {
        val value = _session.value ?: return false
        return value.accessToken.isNotBlank() && value.accessExpiresAtMillis - leewayMillis > nowMillis
    }

    /**
     * Applies the same leeway rule as hasValidAccessToken, using the refresh token and its expiry.
     */
    fun hasValidRefreshToken(nowMillis: Long = System.currentTimeMillis(), leewayMillis: Long = 60_000): Boolean {
        val value = _session.value ?: return false
        return value.refreshToken.isNotBlank() && value.refreshExpiresAtMillis - leewayMillis > nowMillis
    }

    /**
     * Throws IllegalStateException through requirePrefs if init has not run.
     */
    fun save(response: AuthResponseDto) {
        val now = System.currentTimeMillis()
        // expiresIn and refreshExpiresIn are seconds counted from now, so expiresIn 3600 at now
        // 1_000_000 gives 4_600_000 ms.
        val session = AuthSession(
            accessToken = response.accessToken,
            refreshToken = response.refreshToken,
            accessExpiresAtMillis = now + response.expiresIn * 1000L,
            refreshExpiresAtMillis = now + response.refreshExpiresIn * 1000L,
            user = AuthUser(
                id = response.user.id,
                displayName = response.user.displayName,
                username = response.user.username,
                avatar = response.user.avatar
            )
        )

        // apply queues the disk write, and the flow below is updated without waiting for it.
        requirePrefs().edit()
            .putString(KEY_ACCESS_TOKEN, session.accessToken)
            .putString(KEY_REFRESH_TOKEN, session.refreshToken)
            .putLong(KEY_ACCESS_EXPIRES_AT, session.accessExpiresAtMillis)
            .putLong(KEY_REFRESH_EXPIRES_AT, session.refreshExpiresAtMillis)
            .putLong(KEY_USER_ID, session.user.id)
            .putString(KEY_DISPLAY_NAME, session.user.displayName)
            .putString(KEY_USERNAME, session.user.username)
            .putString(KEY_AVATAR, session.user.avatar)
            .apply()

        _session.value = session
    }

    fun clear() {
        // Before init prefs is null, so only the in-memory session is reset.
        prefs?.edit()?.clear()?.apply()
        _session.value = null
    }

    /**
     * Returns null if any required string is missing or the user id is not positive. Missing
     * expiry times read as 0, which makes both validity checks fail, and the avatar may be null.
     */
    private fun readSession(store: SharedPreferences): AuthSession? {
        val accessToken = store.getString(KEY_ACCESS_TOKEN, null) ?: return null
        val refreshToken = store.getString(KEY_REFRESH_TOKEN, null) ?: return null
        val displayName = store.getString(KEY_DISPLAY_NAME, null) ?: return null
        val username = store.getString(KEY_USERNAME, null) ?: return null
        val userId = store.getLong(KEY_USER_ID, 0)
        if (userId <= 0) return null

        return AuthSession(
            accessToken = accessToken,
            refreshToken = refreshToken,
            accessExpiresAtMillis = store.getLong(KEY_ACCESS_EXPIRES_AT, 0),
            refreshExpiresAtMillis = store.getLong(KEY_REFRESH_EXPIRES_AT, 0),
            user = AuthUser(
                id = userId,
                displayName = displayName,
                username = username,
                avatar = store.getString(KEY_AVATAR, null)
            )
        )
    }

    /**
     * Fails with IllegalStateException carrying this message when init has not run.
     */
    private fun requirePrefs(): SharedPreferences {
        return prefs ?: error("AuthSessionStore.init(context) must be called first.")
    }
}
