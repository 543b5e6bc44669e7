/*
 * Declares Retrofit suspend calls for a live location-sharing session: create one, then read, post
 * positions to, finish or revoke it using the Long id that responses carry as sessionId.
 */
package com.lanmevel.app.data.remote

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface LiveApi {
    @POST("live-sessions")
    suspend fun create(@Body request: LiveCreateRequestDto): LiveSessionResponseDto

    @GET("live-sessions/{id}")
    suspend fun get(@Path("id") id: Long): LiveSessionResponseDto

    /**
     * Each position post returns the updated session, so status and expiry changes arrive without
     * a separate get.
     */
    @POST("live-sessions/{id}/position")
    suspend fun sendPosition(
        @Path("id") id: Long,
        @Body request: LivePositionRequestDto,
    ): LiveSessionResponseDto

    @POST("live-sessions/{id}/finish")
    suspend fun finish(@Path("id") id: Long): LiveSessionResponseDto

    @POST("live-sessions/{id}/revoke")
    suspend fun revoke(@Path("id") id: Long): LiveSessionResponseDto
}
