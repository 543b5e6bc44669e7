/*
 * Request body whose single non-null field is sent as the idempotency_key JSON key.
 */
package com.lanmevel.app.data.remote

import com.squareup.moshi.Json

data class MissionStartRequestDto(
  @Json(name = "idempotency_key") val idempotencyKey: String,
)
