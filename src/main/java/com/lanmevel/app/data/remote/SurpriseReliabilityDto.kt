/*
 * Carries two optional text labels, one read from JSON key status_label.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class SurpriseReliabilityDto(
    @Json(name = "status_label")
    val statusLabel: String? = null,
    val label: String? = null
)
