/*
 * Declares Retrofit suspend endpoints for route incidents: creating one as JSON or as a multipart
 * form with an optional photo, listing a route's incidents, fetching incident types, and
 * confirming or resolving an incident by id. Route ids are strings in the path, while incident ids
 * are Ints.
 */
package com.lanmevel.app.data.remote

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface IncidentApi {
    @POST("routes/{routeId}/incidents")
    suspend fun createIncident(
        @Path("routeId") routeId: String,
        @Body request: CreateIncidentRequestDto
    ): IncidentDto

    /**
     * Each field goes as its own form part; Retrofit leaves out the nullable parts, photo
     * included, when they are null, while idempotency_key is always sent.
     */
    @Multipart
    @POST("routes/{routeId}/incidents")
    suspend fun createIncidentMultipart(
        @Path("routeId") routeId: String,
        @Part("incident_type") incidentType: RequestBody,
        @Part("lat") lat: RequestBody,
        @Part("lng") lng: RequestBody,
        @Part("accuracy") accuracy: RequestBody?,
        @Part("timestamp") timestamp: RequestBody,
        @Part("distance_travelled") distanceTravelled: RequestBody?,
        @Part("description") description: RequestBody?,
        @Part("idempotency_key") idempotencyKey: RequestBody,
        @Part photo: MultipartBody.Part?
    ): IncidentDto

    /**
     * The response body is read as a bare JSON array.
     */
    @GET("routes/{routeId}/incidents")
    suspend fun getRouteIncidents(
        @Path("routeId") routeId: String
    ): List<IncidentDto>

    @GET("incidents/types")
    suspend fun getIncidentTypes(): List<IncidentTypeDto>

    @POST("incidents/{incidentId}/confirm")
    suspend fun confirmIncident(
        @Path("incidentId") incidentId: Int
    ): IncidentDto

    @POST("incidents/{incidentId}/resolved")
    suspend fun resolveIncident(
        @Path("incidentId") incidentId: Int
    ): IncidentDto
}
