/*
 * Carries one community incident's id, status and vote counts from JSON.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class CommunityIncidentDto(
    val id: Int? = null,
    val status: String? = null,
    @Json(name = "confirmations_count") val confirmationsCount: Int? = null,
    @Json(name = "resolved_votes_count") val resolvedVotesCount: Int? = null,
    @Json(name = "can_confirm_with_existing_endpoint") val canConfirmWithExistingEndpoint: Boolean? = null,
)
