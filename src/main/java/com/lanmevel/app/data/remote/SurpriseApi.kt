/*
 * Declares one suspending Retrofit GET to the relative path surprise, whose response body is
 * parsed into SurpriseResponseDto.
 */
package com.lanmevel.app.data.remote

import retrofit2.http.GET
import retrofit2.http.Query

interface SurpriseApi {
    /**
     * Retrofit leaves out any query parameter passed as null, so a call with only latitude and
     * longitude sends just lat and lng.
     */
    @GET("surprise")
    suspend fun surprise(
        @Query("lat") latitude: Double? = null,
        @Query("lng") longitude: Double? = null,
        @Query("radius_km") radiusKm: Int? = null,
        @Query("activity") activity: String? = null,
        @Query("duration_min") durationMin: Int? = null,
        @Query("distance_km") distanceKm: Double? = null,
        @Query("level") level: String? = null,
        @Query("terrain") terrain: String? = null,
        @Query("intent") intent: String? = null,
        @Query("limit") limit: Int? = null,
    ): SurpriseResponseDto
}
