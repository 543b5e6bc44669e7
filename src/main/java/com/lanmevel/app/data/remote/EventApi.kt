/*
 * Declares the Retrofit endpoints for events: paged and filtered listing, nearby search, map
 * markers, fetching one event, create, update, cancel, participation, the user's own events and
 * event preferences. Every call is a suspend function, so it must run in a coroutine. Each call
 * returns the decoded response DTO directly and carries no wrapper for the HTTP status.
 */
package com.lanmevel.app.data.remote

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface EventApi {
    @GET("events")
    suspend fun events(
        @Query("page") page: Int,
        @Query("per_page") perPage: Int,
        @Query("activity_type") activity: String? = null,
        @Query("event_type") eventType: String? = null,
        @Query("price_type") priceType: String? = null,
        @Query("date_from") dateFrom: String? = null,
        @Query("date_to") dateTo: String? = null,
        @Query("route_id") routeId: String? = null,
    ): EventListDto

    @GET("events/nearby")
    suspend fun nearby(
        @Query("lat") latitude: Double,
        @Query("lng") longitude: Double,
        @Query("radius_km") radiusKm: Int,
        @Query("per_page") pageSize: Int,
    ): EventListDto

    /**
     * The bounding box is passed as one preformatted string, and a null bbox leaves it out of the
     * request.
     */
    @GET("events/map")
    suspend fun map(@Query("bbox") bbox: String?, @Query("limit") limit: Int): EventMapDto

    @GET("events/{id}")
    suspend fun event(@Path("id") eventId: String): EventDto

    @POST("events")
    suspend fun create(@Body request: EventSaveRequestDto): EventDto

    /**
     * An update is a POST on the same path the single-event GET reads, and it sends the whole save
     * request body.
     */
    @POST("events/{id}")
    suspend fun update(@Path("id") eventId: String, @Body request: EventSaveRequestDto): EventDto

    @POST("events/{id}/cancel")
    suspend fun cancel(@Path("id") eventId: String): EventDto

    @POST("events/{id}/participation")
    suspend fun participation(
        @Path("id") eventId: String,
        @Body request: EventParticipationRequestDto,
    ): EventParticipationResponseDto

    @GET("me/events")
    suspend fun myEvents(@Query("kind") kind: String): MyEventsDto

    @GET("me/event-preferences")
    suspend fun preferences(): EventPreferencesDto

    @POST("me/event-preferences")
    suspend fun updatePreferences(@Body request: EventPreferencesRequestDto): EventPreferencesDto
}
