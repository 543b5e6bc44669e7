/*
 * Fetches a JSON update manifest over HTTP, compares it with the installed build and publishes the
 * outcome through a StateFlow that starts at Unknown. The last good manifest is stored in private
 * SharedPreferences along with the check time and the installed version code. Later checks within
 * six hours reuse that copy, and failed checks fall back to it. openUpdate then opens the APK link
 * from a manifest, or the application page.
 */
package com.lanmevel.app.data.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.lanmevel.app.BuildConfig
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request

object AppUpdateRepository {
    private const val TAG = "AppUpdateRepository"
    private const val PREFS = "chemin_libre_app_update"
    private const val KEY_LAST_CHECK = "last_check"
    private const val KEY_LAST_CHECKED_INSTALLED_CODE = "last_checked_installed_code"
    private const val KEY_MANIFEST = "latest_manifest"
    private const val KEY_DEBUG_LATEST_URL = "debug_latest_url"
    private val UPDATE_HOST = System.getProperty("lanmevel.updates.url") ?: "https://updates.example/"
    private val LATEST_URL = "${UPDATE_HOST}app/android/latest.json"
    val APPLICATION_PAGE_URL = "${UPDATE_HOST}application/"
    /**
     * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private const val CHECK_INTERVAL_MS = 6L * 60L * 60L * 1_000L

    private val _state = MutableStateFlow<AppUpdateState>(AppUpdateState.Unknown)
    val state: StateFlow<AppUpdateState> = _state

    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val manifestAdapter = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
        .adapter(AppUpdateManifest::class.java)

    fun installedVersionName(): String = BuildConfig.VERSION_NAME

    fun installedVersionCode(): Int = BuildConfig.VERSION_CODE

    fun lastKnownManifest(context: Context): AppUpdateManifest? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_MANIFEST, null) ?: return null
        // A corrupt or unparsable stored value yields null instead of throwing.
        return runCatching { manifestAdapter.fromJson(raw) }.getOrNull()
    }

    suspend fun check(context: Context, force: Boolean = false) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // The default of -1 never matches a real version code, so without a prior successful check
        // the interval skip cannot apply.
        val installedCheckedCode = prefs.getInt(KEY_LAST_CHECKED_INSTALLED_CODE, -1)
        // The cached result is reused only if the installed version hasn't changed since the last check.
        val shouldSkipForInterval = !force &&
            installedCheckedCode == BuildConfig.VERSION_CODE &&
            prefs.getLong(KEY_LAST_CHECK, 0L) > 0L &&
            now - prefs.getLong(KEY_LAST_CHECK, 0L) < CHECK_INTERVAL_MS

        val url = latestUrl(appContext)
        Log.i(TAG, "UPDATE_CHECK_START force=$force url=$url")
        Log.i(TAG, "UPDATE_CHECK_INSTALLED_VERSION name=${BuildConfig.VERSION_NAME} code=${BuildConfig.VERSION_CODE}")

        // With a last check at T, a call at T+5h reuses the cache and one at T+7h fetches again. A
        // forced call or an app upgrade always fetches.
        if (shouldSkipForInterval) {
            val cached = lastKnownManifest(appContext)
            Log.i(TAG, "UPDATE_CHECK_CACHE_HIT cached=${cached != null}")
            _state.value = cached?.toState() ?: AppUpdateState.Unknown
            return
        }

        // Only the network path passes through Checking; a cache hit jumps straight to the cached
        // result.
        _state.value = AppUpdateState.Checking
        // The request runs on the IO dispatcher, and runCatching turns every thrown exception into
        // a failed Result.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val request = Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .header("User-Agent", "AppUpdaterAndroid/${BuildConfig.VERSION_NAME}")
                // A forced check bypasses any OkHttp cache and asks intermediaries for a fresh
                // copy.
                if (force) {
                    request.cacheControl(CacheControl.FORCE_NETWORK)
                        .header("Cache-Control", "no-cache")
                        .header("Pragma", "no-cache")
                }
                Log.i(TAG, "UPDATE_CHECK_HTTP forceNetwork=$force")
                client.newCall(request.build()).execute().use { response ->
                    Log.i(TAG, "UPDATE_CHECK_HTTP code=${response.code}")
                    // Non-2xx responses become IOException, so userMessage reports them as network
                    // or server errors.
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    manifestAdapter.fromJson(response.body?.string().orEmpty())
                        ?: throw IOException("Manifest invalide")
                }
            }
        }

        // Time and installed code are saved only on success, so a failed check is retried on the
        // next call. The `now` value is captured before the request.
        result.onSuccess { manifest ->
            prefs.edit()
                .putLong(KEY_LAST_CHECK, now)
                .putInt(KEY_LAST_CHECKED_INSTALLED_CODE, BuildConfig.VERSION_CODE)
                .putString(KEY_MANIFEST, manifestAdapter.toJson(manifest))
                .apply()
            Log.i(TAG, "UPDATE_CHECK_SERVER_VERSION name=${manifest.versionName} code=${manifest.versionCode}")
            _state.value = manifest.toState()
        }.onFailure { error ->
            Log.w(TAG, "UPDATE_CHECK_FAILED ${error.message}")
            val cached = lastKnownManifest(appContext)
            // A normal check quietly falls back to the cached manifest. A forced one reports the
            // error so the user sees the failure.
            _state.value = if (!force && cached != null) {
                cached.toState()
            } else {
                AppUpdateState.Error(error.userMessage())
            }
        }
    }

    fun openUpdate(context: Context, manifest: AppUpdateManifest?) {
        // Only APK links on the update host are opened; anything else falls back to the application page.
        val url = manifest?.apkUrl
            ?.takeIf { it.startsWith(UPDATE_HOST) }
            ?: APPLICATION_PAGE_URL
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than an Activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.applicationContext.startActivity(intent)
    }

    private fun AppUpdateManifest.toState(): AppUpdateState {
        // A manifest that fails these checks becomes Error even when it came from the cache.
        if (platform != "android" || versionCode <= 0 || versionName.isBlank()) {
            Log.w(TAG, "UPDATE_CHECK_FAILED invalid_manifest")
            return AppUpdateState.Error("Manifest de mise a jour invalide.")
        }
        return when {
            versionCode > BuildConfig.VERSION_CODE -> {
                Log.i(TAG, "UPDATE_AVAILABLE server=$versionCode installed=${BuildConfig.VERSION_CODE}")
                // Server 12, installed 10, minimum 11 → MandatoryUpdate. With minimum 9 and
                // mandatory false → UpdateAvailable. Server 10 or lower → UpToDate.
                if (minimumSupportedVersionCode > BuildConfig.VERSION_CODE || mandatory) AppUpdateState.MandatoryUpdate(this) else AppUpdateState.UpdateAvailable(this)
            }
            else -> {
                Log.i(TAG, "UPDATE_UP_TO_DATE server=$versionCode installed=${BuildConfig.VERSION_CODE}")
                AppUpdateState.UpToDate(this)
            }
        }
    }

    // Debug builds may point the check at another https manifest URL stored in preferences.
    private fun latestUrl(context: Context): String {
        // Release builds ignore the override entirely.
        if (!BuildConfig.DEBUG) return LATEST_URL
        val override = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_DEBUG_LATEST_URL, null)
        return override?.takeIf { it.startsWith("https://") } ?: LATEST_URL
    }

    /**
     * The HTTP-status and null-manifest failures thrown above are IOExceptions, so they get the
     * network message.
     */
    private fun Throwable.userMessage(): String = when (this) {
        is IOException -> "Verification impossible. Reseau indisponible ou serveur injoignable."
        else -> "Verification impossible pour le moment."
    }
}
