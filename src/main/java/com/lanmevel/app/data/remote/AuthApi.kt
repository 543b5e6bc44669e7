/*
 * Declares the Retrofit endpoints for registration, password and Google sign-in, token refresh,
 * logout, the current user, entitlements and account deletion; each suspend call returns its
 * parsed response body.
 */
package com.lanmevel.app.data.remote

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AuthApi {
    @POST("auth/register")
    suspend fun register(@Body request: AuthRegisterRequestDto): AuthResponseDto

    @POST("auth/login")
    suspend fun login(@Body request: AuthLoginRequestDto): AuthResponseDto

    @POST("auth/google")
    suspend fun google(@Body request: AuthGoogleRequestDto): AuthResponseDto

    @POST("auth/refresh")
    suspend fun refresh(@Body request: AuthRefreshRequestDto): AuthResponseDto

    @POST("auth/logout")
    suspend fun logout(@Body request: AuthLogoutRequestDto): AuthMessageDto

    @GET("me")
    suspend fun me(): AuthUserDto

    @GET("me/entitlements")
    suspend fun entitlements(): EntitlementsDto

    /**
     * The confirmation string travels as a query parameter, since this DELETE call takes no
     * request body.
     */
    @DELETE("me")
    suspend fun deleteMe(@Query("confirmation") confirmation: String): AuthMessageDto
}
