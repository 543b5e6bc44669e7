/*
 * Declares the Retrofit call that posts a route completion and suspends until the parsed response
 * arrives.
 */
package com.lanmevel.app.data.remote

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface CompletionApi {
    /**
     * routeId fills the {routeId} path segment, and the caller supplies the Idempotency-Key header
     * on every call.
     */
    @POST("routes/{routeId}/completion")
    suspend fun completeRoute(
        @Path("routeId") routeId: String,
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body request: CompletionRequestDto
    ): CompletionResponseDto
}
