/*
 * Carries flags for which personal data a community response exposes, plus the exposed profile
 * field names.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * A missing key yields null rather than false, since every flag defaults to null.
 */
data class CommunityPrivacyDto(
    @Json(name = "live_location_exposed") val liveLocationExposed: Boolean? = null,
    @Json(name = "private_gps_trace_exposed") val privateGpsTraceExposed: Boolean? = null,
    @Json(name = "home_or_exact_activity_edges_exposed") val homeOrExactActivityEdgesExposed: Boolean? = null,
    @Json(name = "phone_or_trusted_contacts_exposed") val phoneOrTrustedContactsExposed: Boolean? = null,
    @Json(name = "tokens_exposed") val tokensExposed: Boolean? = null,
    @Json(name = "profile_fields") val profileFields: List<String>? = null,
)
