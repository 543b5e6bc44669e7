package com.lanmevel.app.data.settings

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Préférences d'affichage / réglages généraux de l'app, persistées via
 * SharedPreferences et exposées en StateFlow pour que l'UI réagisse aux changements.
 */
object AppSettingsRepository {

    private const val PREFS_NAME = "chemin_libre_settings"
    private const val KEY_KEEP_SCREEN_ON = "keep_screen_on"

    /**
     * Holds false until init runs, so collectors see that default first.
     */
    private val _keepScreenOn = MutableStateFlow(false)
    val keepScreenOn: StateFlow<Boolean> = _keepScreenOn.asStateFlow()

    /** Charge la valeur depuis SharedPreferences. */
    fun init(context: Context) {
        _keepScreenOn.value = prefs(context).getBoolean(KEY_KEEP_SCREEN_ON, false)
    }

    fun setKeepScreenOn(context: Context, enabled: Boolean) {
        // apply() writes to disk asynchronously; the flow is updated right after without waiting
        // for it.
        prefs(context).edit().putBoolean(KEY_KEEP_SCREEN_ON, enabled).apply()
        _keepScreenOn.value = enabled
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
