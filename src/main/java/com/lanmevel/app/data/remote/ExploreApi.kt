/*
 * Declares the Retrofit endpoint that fetches explore results and returns them as an
 * ExploreResponseDto.
 */
package com.lanmevel.app.data.remote

import retrofit2.http.GET
import retrofit2.http.Query

interface ExploreApi {
    /**
     * Every argument defaults to null, and Retrofit leaves null query values out of the URL, so
     * callers send only the filters they set.
     */
    @GET("explore")
    suspend fun explore(
        @Query("lat") latitude: Double? = null,
        @Query("lng") longitude: Double? = null,
        @Query("radius_km") radiusKm: Int? = null,
        @Query("activity") activity: String? = null,
        @Query("filter") filter: String? = null,
        @Query("limit") limit: Int? = null,
    ): ExploreResponseDto
}
