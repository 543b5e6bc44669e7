/*
 * Turns each sign-in route (password login, registration, Google ID token, token refresh, replay
 * of saved credentials) into a session held by AuthSessionStore, and applies the user's server
 * entitlements to FeatureAccess. Each successful route saves the server response first, then
 * applies entitlements, then runs best-effort syncs of features and pending completions whose
 * failures are swallowed. Password login and registration also save the credentials when a Context
 * is given, and restorePersistentSession later replays them through login. Logout and account
 * deletion clear the session and saved credentials and drop FeatureAccess back to free.
 */
package com.lanmevel.app.data.auth

import android.content.Context
import android.os.Build
import com.lanmevel.app.data.completions.CompletionRepository
import com.lanmevel.app.data.entitlements.FeatureAccess
import com.lanmevel.app.data.remote.AuthGoogleRequestDto
import com.lanmevel.app.data.remote.AuthLoginRequestDto
import com.lanmevel.app.data.remote.AuthLogoutRequestDto
import com.lanmevel.app.data.remote.AuthRefreshRequestDto
import com.lanmevel.app.data.remote.AuthRegisterRequestDto
import com.lanmevel.app.data.remote.AuthResponseDto
import com.lanmevel.app.data.remote.NetworkClient
import kotlinx.coroutines.runBlocking
import retrofit2.HttpException

/**
 * Keeps no state of its own: session, credentials and entitlements all live in AuthSessionStore,
 * AuthCredentialStore and FeatureAccess.
 */
object AuthRepository {
    suspend fun login(identifier: String, password: String, context: Context? = null): AuthSession {
        val response = NetworkClient.rawAuthApi.login(
            AuthLoginRequestDto(
                identifier = identifier.trim(),
                password = password,
                deviceName = deviceName()
            )
        )
        // The session is saved before anything else, so the value returned at the end is read back
        // from the store rather than built from the response.
        AuthSessionStore.save(response)
        // Saves the identifier as passed, untrimmed; a later replay through login trims it again.
        context?.let { appContext -> AuthCredentialStore.save(appContext.applicationContext, identifier, password) }
        FeatureAccess.applyServerEntitlements(response.user.entitlements)
        // A failed feature sync is ignored because the entitlements from the response were already
        // applied on the line above.
        runCatching { FeatureAccess.sync() }
        context?.let { appContext -> runCatching { CompletionRepository.syncPending(appContext.applicationContext) } }
        // Throws IllegalStateException if the store still holds no session after saving.
        return AuthSessionStore.session.value ?: error("Session non disponible.")
    }

    suspend fun register(username: String, email: String, password: String, context: Context? = null): AuthSession {
        val response = NetworkClient.rawAuthApi.register(
            AuthRegisterRequestDto(
                username = username.trim(),
                email = email.trim(),
                password = password,
                deviceName = deviceName()
            )
        )
        AuthSessionStore.save(response)
        // The email, not the username, is saved as the identifier, so a replay signs in through
        // login with the email.
        context?.let { appContext -> AuthCredentialStore.save(appContext.applicationContext, email, password) }
        FeatureAccess.applyServerEntitlements(response.user.entitlements)
        runCatching { FeatureAccess.sync() }
        context?.let { appContext -> runCatching { CompletionRepository.syncPending(appContext.applicationContext) } }
        return AuthSessionStore.session.value ?: error("Session non disponible.")
    }

    suspend fun loginWithGoogle(idToken: String, context: Context? = null): AuthSession {
        val response = NetworkClient.rawAuthApi.google(
            AuthGoogleRequestDto(idToken = idToken, deviceName = deviceName())
        )
        // No credentials are saved here, so once this session is cleared restorePersistentSession
        // cannot sign the user back in.
        AuthSessionStore.save(response)
        FeatureAccess.applyServerEntitlements(response.user.entitlements)
        runCatching { FeatureAccess.sync() }
        context?.let { appContext -> runCatching { CompletionRepository.syncPending(appContext.applicationContext) } }
        return AuthSessionStore.session.value ?: error("Session non disponible.")
    }

    suspend fun refresh(): Boolean {
        // Returns false without clearing anything when no refresh token is stored.
        val refreshToken = AuthSessionStore.currentRefreshToken() ?: return false
        // An expired refresh token is dropped locally without calling the server.
        if (!AuthSessionStore.hasValidRefreshToken()) {
            AuthSessionStore.clear()
            FeatureAccess.clearToFree()
            return false
        }
        return runCatching {
            val response = NetworkClient.rawAuthApi.refresh(
                AuthRefreshRequestDto(
                    refreshToken = refreshToken,
                    deviceName = deviceName()
                )
            )
            AuthSessionStore.save(response)
            FeatureAccess.applyServerEntitlements(response.user.entitlements)
            // The inner runCatching keeps a sync failure from turning a successful refresh into
            // false.
            runCatching { FeatureAccess.sync() }
            true
        }.getOrElse { error ->
            // The server rejected the refresh token: drop the local session.
            val httpCode = (error as? HttpException)?.code()
            // Only these codes clear the session; an IOException gives a null code and a 500 is
            // not in the set, so both return false but keep the tokens.
            if (httpCode in setOf(400, 401, 403)) {
                AuthSessionStore.clear()
                FeatureAccess.clearToFree()
            }
            false
        }
    }

    suspend fun restorePersistentSession(context: Context? = null): Boolean {
        if (AuthSessionStore.session.value == null) {
            // No session in memory: try logging in again with the saved credentials.
            context?.let { appContext ->
                val credentials = AuthCredentialStore.read(appContext.applicationContext)
                if (credentials != null) {
                    // Any failure of the replayed login, including a network error, deletes the
                    // saved credentials and returns false.
                    return runCatching { login(credentials.identifier, credentials.password, context = appContext) }
                        .map { true }
                        .getOrElse {
                            AuthCredentialStore.clear(appContext)
                            false
                        }
                }
            }
            return false
        }
        if (!AuthSessionStore.hasValidRefreshToken()) {
            AuthSessionStore.clear()
            FeatureAccess.clearToFree()
            return false
        }

        // A valid refresh token with an expired access token leads to a refresh, and pending
        // completions sync only if that refresh succeeded.
        if (!AuthSessionStore.hasValidAccessToken()) {
            val refreshed = refresh()
            if (refreshed) {
                context?.let { appContext -> runCatching { CompletionRepository.syncPending(appContext.applicationContext) } }
            }
            return refreshed
        }

        // Both tokens are valid here, so a failed profile sync still leaves the result true.
        runCatching { syncMe() }
        context?.let { appContext -> runCatching { CompletionRepository.syncPending(appContext.applicationContext) } }
        return true
    }

    /**
     * Blocks the calling thread until refresh finishes, for callers outside a coroutine.
     */
    fun refreshBlocking(): Boolean = runBlocking { refresh() }

    suspend fun logout(context: Context? = null) {
        val refreshToken = AuthSessionStore.currentRefreshToken()
        // A failed server logout is ignored, so the local clearing below still runs.
        runCatching {
            NetworkClient.authApi.logout(AuthLogoutRequestDto(refreshToken = refreshToken))
        }
        AuthSessionStore.clear()
        AuthCredentialStore.clear(context)
        FeatureAccess.clearToFree()
    }

    suspend fun deleteAccount(confirmation: String, context: Context? = null) {
        // If deleteMe throws, the exception propagates and local session, credentials and
        // entitlements stay as they were.
        NetworkClient.authApi.deleteMe(confirmation)
        AuthSessionStore.clear()
        AuthCredentialStore.clear(context)
        FeatureAccess.clearToFree()
    }

    suspend fun syncMe() {
        val user = NetworkClient.authApi.me()
        FeatureAccess.applyServerEntitlements(user.entitlements)
        runCatching { FeatureAccess.sync() }
        // Entitlements from the user are applied even with no session; only the re-save is
        // skipped. Example: 90,500 ms of access left gives 90 s, and an expired token gives 0 or
        // less, which is raised to 1 s.
        val current = AuthSessionStore.session.value ?: return
        // Re-save the current tokens with their remaining lifetime in seconds and the fresh user.
        AuthSessionStore.save(
            AuthResponseDto(
                accessToken = current.accessToken,
                expiresIn = ((current.accessExpiresAtMillis - System.currentTimeMillis()) / 1000L).coerceAtLeast(1L),
                refreshToken = current.refreshToken,
                refreshExpiresIn = ((current.refreshExpiresAtMillis - System.currentTimeMillis()) / 1000L).coerceAtLeast(1L),
                user = user
            )
        )
    }

    /**
     * Maps HTTP status codes to French user messages; any other error uses its own message or a
     * generic fallback.
     */
    fun userMessage(error: Throwable): String = when (error) {
        is HttpException -> when (error.code()) {
            400 -> "Verifier les champs saisis."
            401 -> "Identifiants invalides."
            403 -> "Connexion refusee par le serveur."
            409 -> "Ce pseudo ou cet email existe deja."
            429 -> "Trop de tentatives. Reessayez dans quelques minutes."
            else -> "Erreur serveur ${error.code()}."
        }
        else -> error.message ?: "Connexion impossible."
    }

    private fun deviceName(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        // Blank parts are dropped before joining, so manufacturer "X" and model "Y1" give "X Y1",
        // and two blank values give "Android".
        return listOf(manufacturer, model).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Android" }
    }
}
