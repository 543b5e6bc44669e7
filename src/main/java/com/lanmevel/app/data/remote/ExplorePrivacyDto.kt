/*
 * Decodes privacy flags from JSON, each saying whether some kind of personal data is exposed or a
 * mode is supported, with @Json mapping snake_case keys.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

/**
 * Every flag is a nullable Boolean defaulting to null, so a caller must decide how null is read.
 */
data class ExplorePrivacyDto(
    @Json(name = "public_endpoint_exposes_personal_discoveries") val publicEndpointExposesPersonalDiscoveries: Boolean? = null,
    @Json(name = "personal_discoveries_private_by_default") val personalDiscoveriesPrivateByDefault: Boolean? = null,
    @Json(name = "live_location_exposed") val liveLocationExposed: Boolean? = null,
    @Json(name = "private_gps_trace_exposed") val privateGpsTraceExposed: Boolean? = null,
    @Json(name = "home_or_exact_activity_edges_exposed") val homeOrExactActivityEdgesExposed: Boolean? = null,
    @Json(name = "phone_or_trusted_contacts_exposed") val phoneOrTrustedContactsExposed: Boolean? = null,
    @Json(name = "tokens_exposed") val tokensExposed: Boolean? = null,
    @Json(name = "visitor_mode_supported") val visitorModeSupported: Boolean? = null
)
