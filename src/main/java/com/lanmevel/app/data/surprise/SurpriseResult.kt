/*
 * Outcome of a surprise request, including whether it came from cache.
 */
package com.lanmevel.app.data.surprise

import com.lanmevel.app.data.remote.SurpriseResponseDto

data class SurpriseResult(
    val payload: SurpriseResponseDto?,
    val message: String?,
    val fromCache: Boolean,
)
