/*
 * Retrofit suspend endpoints for routes: a paged list, a single route by id, and a map query.
 */
package com.lanmevel.app.data.remote

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface RouteApi {

    @GET("routes")
    suspend fun getRoutes(
        @Query("page") page: Int? = null,
        @Query("per_page") perPage: Int? = null
    ): RoutesResponseDto

    @GET("routes/{id}")
    suspend fun getRoute(
        @Path("id") id: String
    ): RouteDto

    /**
     * Retrofit leaves null bbox and maxItems out of the query, while envelope is always sent and
     * defaults to 1.
     */
    @GET("routes/map")
    suspend fun getRouteMap(
        @Query("bbox") bbox: String? = null,
        @Query("max_items") maxItems: Int? = null,
        @Query("envelope") envelope: Int = 1
    ): RouteMapResponseDto
}
