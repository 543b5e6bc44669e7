/*
 * Keeps one saved identifier and password in EncryptedSharedPreferences, which are opened on first
 * use and cached in prefs for later calls. save writes only a pair where both values are
 * non-blank, trimming the identifier but not the password. read returns credentials only when both
 * stored values are present and non-blank. clear removes every entry in the file.
 */
package com.lanmevel.app.data.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object AuthCredentialStore {
    private const val PREFS_NAME = "chemin_libre_saved_credentials"
    private const val KEY_IDENTIFIER = "identifier"
    private const val KEY_PASSWORD = "password"
    private var prefs: SharedPreferences? = null
    private val lock = Any()

    fun save(
        context: Context,
        identifier: String,
        password: String,
    ) {
        // If either value is blank, nothing is written and any previously saved pair stays as it
        // was.
        if (identifier.isBlank() || password.isBlank()) return
        requirePrefs(context).edit()
            .putString(KEY_IDENTIFIER, identifier.trim())
            .putString(KEY_PASSWORD, password)
            .apply()
    }

    fun read(context: Context): SavedAuthCredentials? {
        val preferences = requirePrefs(context)
        val identifier = preferences.getString(KEY_IDENTIFIER, null)?.takeIf { it.isNotBlank() }
            ?: return null
        val password = preferences.getString(KEY_PASSWORD, null)?.takeIf { it.isNotBlank() }
            ?: return null
        return SavedAuthCredentials(identifier = identifier, password = password)
    }

    fun clear(context: Context?) {
        // The cached preferences are used if they are already open. Otherwise the file is opened
        // through the context. A null context with nothing cached clears nothing.
        prefs?.edit()?.clear()?.apply()
            ?: context?.applicationContext
                ?.let(::requirePrefs)
                ?.edit()
                ?.clear()
                ?.apply()
    }

    private fun requirePrefs(context: Context): SharedPreferences {
        prefs?.let { return it }
        // The check is repeated inside the lock so that two racing callers do not both build the
        // master key and create the preferences.
        synchronized(lock) {
            prefs?.let { return it }
            val appContext = context.applicationContext
            val masterKey =
                MasterKey.Builder(appContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()

            // Preference keys are encrypted with AES256_SIV and values with AES256_GCM, under an
            // AES256_GCM master key.
            return EncryptedSharedPreferences
                .create(
                    appContext,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                ).also { prefs = it }
        }
    }
}
