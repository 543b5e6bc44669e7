/*
 * Response envelope shared by feed and nearby: a page of activity items with paging and privacy
 * metadata.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * nextCursor is an Int, the same type as both endpoints' cursor parameter.
 */
data class CommunityFeedDto(
    val source: String? = null,
    @Json(name = "generated_at") val generatedAt: String? = null,
    val items: List<CommunityActivityDto>? = null,
    @Json(name = "next_cursor") val nextCursor: Int? = null,
    val filters: List<String>? = null,
    val privacy: CommunityPrivacyDto? = null,
)
