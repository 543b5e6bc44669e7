/*
 * Suspend Retrofit calls to the me/ endpoints, each decoding its JSON body into a DTO; saving a
 * goal posts it as a JSON body and gets the goals response back.
 */
package com.lanmevel.app.data.remote

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ProgressionApi {
    @GET("me/progression")
    suspend fun progression(): ProgressionResponseDto

    @GET("me/goals")
    suspend fun goals(): GoalsResponseDto

    @POST("me/goals")
    suspend fun saveGoal(@Body request: GoalSaveRequestDto): GoalsResponseDto

    @GET("me/activities")
    suspend fun activities(): ActivitiesResponseDto

    @GET("me/stats")
    suspend fun stats(): StatsResponseDto

    @GET("me/achievements")
    suspend fun achievements(): AchievementsResponseDto
}
