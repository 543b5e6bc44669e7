/*
 * Retrofit suspend endpoints for community data: a general feed, a coordinate-based nearby feed,
 * and one route lookup by id.
 */
package com.lanmevel.app.data.remote

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface CommunityApi {
    /**
     * Retrofit leaves null query arguments off the URL, so omitted parameters are not sent at all.
     */
    @GET("community/feed")
    suspend fun feed(
        @Query("limit") limit: Int? = null,
        @Query("cursor") cursor: Int? = null,
        @Query("filter") filter: String? = null,
    ): CommunityFeedDto

    /**
     * Returns the same feed shape as feed, narrowed by latitude, longitude and a whole-kilometre
     * radius.
     */
    @GET("community/nearby")
    suspend fun nearby(
        @Query("lat") latitude: Double? = null,
        @Query("lng") longitude: Double? = null,
        @Query("radius_km") radiusKm: Int? = null,
        @Query("limit") limit: Int? = null,
        @Query("cursor") cursor: Int? = null,
        @Query("filter") filter: String? = null,
    ): CommunityFeedDto

    /**
     * The id is required and substituted into the path.
     */
    @GET("community/route/{id}")
    suspend fun route(@Path("id") id: Int): CommunityRouteActivityDto
}
