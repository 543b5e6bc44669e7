/*
 * Retrofit suspend calls for missions, keyed by String ids where live sessions use Long: list
 * nearby missions, fetch one, then start, complete or abandon it.
 */
package com.lanmevel.app.data.remote

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MissionApi {
    /**
     * Every query is optional, and Retrofit leaves out a query parameter whose value is null, so
     * calling with no arguments sends none.
     */
    @GET("missions/nearby")
    suspend fun nearby(
        @Query("lat") latitude: Double? = null,
        @Query("lng") longitude: Double? = null,
        @Query("radius_km") radiusKm: Double? = null,
        @Query("limit") limit: Int? = null,
    ): MissionListDto

    @GET("missions/{id}")
    suspend fun get(
        @Path("id") id: String,
    ): MissionDto

    @POST("missions/{id}/start")
    suspend fun start(
        @Path("id") id: String,
        @Body request: MissionStartRequestDto,
    ): MissionStartResponseDto

    @POST("missions/{id}/complete")
    suspend fun complete(
        @Path("id") id: String,
        @Body request: MissionCompleteRequestDto,
    ): MissionCompletionDto

    /**
     * Abandon sends the same MissionStartRequestDto body type as start.
     */
    @POST("missions/{id}/abandon")
    suspend fun abandon(
        @Path("id") id: String,
        @Body request: MissionStartRequestDto,
    ): MissionAbandonDto
}
