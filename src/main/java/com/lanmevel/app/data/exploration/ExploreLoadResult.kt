/*
 * Pairs an exploration payload with an offline flag and optional message.
 */
package com.lanmevel.app.data.exploration

import com.lanmevel.app.data.remote.ExploreResponseDto

data class ExploreLoadResult(
    val payload: ExploreResponseDto,
    val offline: Boolean,
    val message: String?,
)
