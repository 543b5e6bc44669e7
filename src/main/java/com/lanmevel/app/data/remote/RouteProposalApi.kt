package com.lanmevel.app.data.remote

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Endpoints de proposition de parcours, de détection de doublons et
 * d'envoi de média (`routes/duplicates`, `routes/propose`, `media/upload`).
 */
interface RouteProposalApi {

    @POST("routes/propose")
    suspend fun proposeRoute(@Body request: RouteProposalRequestDto): RouteProposalResponseDto

    /**
     * Takes the same request body as proposeRoute.
     */
    @POST("routes/duplicates")
    suspend fun duplicateCandidates(@Body request: RouteProposalRequestDto): DuplicateCandidatesResponseDto

    /**
     * The file part has no name here, so its form-field name must come from the MultipartBody.Part
     * itself.
     */
    @Multipart
    @POST("media/upload")
    suspend fun uploadMedia(
        @Part("type") type: RequestBody,
        @Part file: MultipartBody.Part
    ): MediaUploadDto
}
