/*
 * Builds the HTTP stack once, as an object: two OkHttp clients with the same timeouts and logging,
 * one Moshi instance, and one Retrofit API per service on a shared base URL. On the authenticated
 * client, an interceptor adds the access token from AuthSessionStore as a Bearer header. On a 401,
 * the authenticator asks AuthRepository for a blocking refresh and retries once with the new
 * token.
 */
package com.lanmevel.app.data.remote

import com.lanmevel.app.BuildConfig
import com.lanmevel.app.data.auth.AuthRepository
import com.lanmevel.app.data.auth.AuthSessionStore
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Accès réseau : les interfaces Retrofit sont instanciées une seule fois
 * ici et on garde un OkHttpClient partagé.
 */
object NetworkClient {
    /**
     * Comes from the JVM system property lanmevel.backend.url when set; Retrofit needs it to end
     * with a slash because endpoint paths like me/goals are relative.
     */
    private val BASE_URL = System.getProperty("lanmevel.backend.url") ?: "https://backend.example/wp-json/mobile-app/v1/"

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = if (BuildConfig.DEBUG) {
            HttpLoggingInterceptor.Level.BASIC
        } else {
            HttpLoggingInterceptor.Level.NONE
        }
    }

    private val authHeaderInterceptor = Interceptor { chain ->
        val token = AuthSessionStore.currentAccessToken()
        // The token is added only when one exists and the caller has not set Authorization itself,
        // so an explicit header is kept unchanged.
        val request = if (
            !token.isNullOrBlank() &&
            chain.request().header("Authorization") == null
        ) {
            chain.request()
                .newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        } else {
            chain.request()
        }
        chain.proceed(request)
    }

    private object BearerRefreshAuthenticator : Authenticator {
        /**
         * OkHttp calls this on a 401; returning null hands that response back to the caller
         * instead of retrying.
         */
        override fun authenticate(route: Route?, response: Response): Request? {
            // Une seule tentative par requête, pour éviter les boucles infinies.
            if (responseCount(response) > 1) return null
            // A 401 from the refresh endpoint itself is returned as is rather than starting
            // another refresh.
            if (response.request.url.encodedPath.contains("/auth/refresh")) return null
            // Blocks the OkHttp thread until the refresh finishes; on failure the 401 reaches the
            // caller.
            val refreshed = AuthRepository.refreshBlocking()
            if (!refreshed) return null

            val newToken = AuthSessionStore.currentAccessToken() ?: return null
            return response.request.newBuilder()
                .header("Authorization", "Bearer $newToken")
                .build()
        }

        /**
         * Counts the response plus its prior responses: the first 401 gives 1 and refreshes, while
         * a 401 on the retried request gives 2 and stops.
         */
        private fun responseCount(response: Response): Int {
            var count = 1
            var prior = response.priorResponse
            while (prior != null) {
                count++
                prior = prior.priorResponse
            }
            return count
        }
    }

    /** Client HTTP authentifié (timeout + en-tête Bearer + rafraîchissement + logging). */
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(20L, TimeUnit.SECONDS)
        .writeTimeout(20L, TimeUnit.SECONDS)
        .addInterceptor(authHeaderInterceptor)
        .authenticator(BearerRefreshAuthenticator)
        .addInterceptor(loggingInterceptor)
        .build()

    /** Client HTTP brut (timeout + logging), sans authentification. */
    private val rawOkHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(20L, TimeUnit.SECONDS)
        .writeTimeout(20L, TimeUnit.SECONDS)
        .addInterceptor(loggingInterceptor)
        .build()

    /**
     * Declared before the API fields because object properties initialize in order and retrofit()
     * reads moshi.
     */
    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * Each API gets its own Retrofit instance, but they share the client, so the timeouts and
     * interceptors are common.
     */
    val routeApi: RouteApi = retrofit(okHttpClient).create(RouteApi::class.java)
    val authApi: AuthApi = retrofit(okHttpClient).create(AuthApi::class.java)
    /**
     * Goes through the client with no Bearer header and no refresh authenticator, so a 401 here is
     * returned directly.
     */
    val rawAuthApi: AuthApi = retrofit(rawOkHttpClient).create(AuthApi::class.java)
    val liveApi: LiveApi = retrofit(okHttpClient).create(LiveApi::class.java)
    val incidentApi: IncidentApi = retrofit(okHttpClient).create(IncidentApi::class.java)
    val completionApi: CompletionApi = retrofit(okHttpClient).create(CompletionApi::class.java)
    val routeProposalApi: RouteProposalApi = retrofit(okHttpClient).create(RouteProposalApi::class.java)
    val progressionApi: ProgressionApi = retrofit(okHttpClient).create(ProgressionApi::class.java)
    val missionApi: MissionApi = retrofit(okHttpClient).create(MissionApi::class.java)
    val communityApi: CommunityApi = retrofit(okHttpClient).create(CommunityApi::class.java)
    val exploreApi: ExploreApi = retrofit(okHttpClient).create(ExploreApi::class.java)
    val surpriseApi: SurpriseApi = retrofit(okHttpClient).create(SurpriseApi::class.java)
    val eventApi: EventApi = retrofit(okHttpClient).create(EventApi::class.java)

    private fun retrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
}
